/*
 * Declares the calls that Retrofit turns into form-encoded POST requests, where the svc query
 * value picks the operation and the ./ prefix resolves each path against the base URL's own
 * directory. Most calls post login, pass and lang fields plus a params object, which Retrofit
 * turns into a string with its string converter: toString() unless a converter factory supplies
 * one. Results are RxJava 1 Observables. All but addToken and deleteToken wrap the body in a
 * Response, so ConnectionErrorTransformer can read the status code and map failures to
 * GeliosException.
 */
package ru.rallerel.gelios.gogpsme.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddTokenParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddUnitParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddZoneParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryChangePassParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryCreateGoGpsPropertyParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryCreateUserParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryDeleteUnitParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryDriverQualityParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryGraphDataParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryGroupsParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryNotificationCreateParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryNotificationsParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryRemoveZoneParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryRenameUnitParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QuerySaveUnitPhotoParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QuerySendCommandParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QuerySendLastMsgParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryUnitIdParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryUnitMsgsParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryUnitsPagingParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryUnitsParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryUserBalanceParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryZoneGroupsParams;

import rx.Observable;

public interface ApiInterface {

	/**
	 * Unlike every other call here, this one authenticates with a token field instead of login and
	 * pass.
	 */
	@FormUrlEncoded
	@POST("./?svc=create_user")
	Observable<Response<JsonObject>> createUser(@Field("token") String token, @Field("params") QueryCreateUserParams params);

	/**
	 * getUserInfo, getGeoZones, getUnitsCount and getReportTemplates send no params field, so the
	 * server has only the credentials and lang to go on.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_user_info")
	Observable<Response<JsonObject>> getUserInfo(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang);

	/**
	 * Typed as JsonElement rather than JsonObject, so the parsed body may be an array, an object
	 * or a primitive. Callers must check which before casting, and the same holds for every
	 * JsonElement call here.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_geozones")
	Observable<Response<JsonElement>> getGeoZones(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang);

	/**
	 * addGeoZones and removeGeoZones differ only in svc value and params type; a change to either
	 * params class alters only its own request body.
	 */
	@FormUrlEncoded
	@POST("./?svc=create_geozone")
	Observable<Response<JsonObject>> addGeoZones(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryAddZoneParams params);

	@FormUrlEncoded
	@POST("./?svc=delete_geozone")
	Observable<Response<JsonObject>> removeGeoZones(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryRemoveZoneParams params);

	@FormUrlEncoded
	@POST("./?svc=count_units")
	Observable<Response<JsonObject>> getUnitsCount(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang);

	@FormUrlEncoded
	@POST("./?svc=get_units_paging")
	Observable<Response<JsonElement>> getUnitsPaging(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitsPagingParams params);

	@FormUrlEncoded
	@POST("./?svc=get_units")
	Observable<Response<JsonElement>> getUnits(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitsParams params);

	/**
	 * getUnitPhoto and getUnitIcon send no lang field, only the credentials and a
	 * QueryUnitIdParams. getCommandTemplates and getUnitInfo take the same params type with lang
	 * added.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_photo_unit")
	Observable<Response<JsonObject>> getUnitPhoto(@Field("login") String login, @Field("pass") String pass, @Field("params") QueryUnitIdParams params);

	@FormUrlEncoded
	@POST("./?svc=get_unit_icon")
	Observable<Response<JsonObject>> getUnitIcon(@Field("login") String login, @Field("pass") String pass, @Field("params") QueryUnitIdParams params);

	/**
	 * QueryUnitMsgsParams is also the params type for getCmdHistory and getFiles, so changing its
	 * fields or its string form changes all three request bodies.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_unit_msgs")
	Observable<Response<JsonElement>> getUnitMsgs(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitMsgsParams params);


	@FormUrlEncoded
	@POST("./?svc=send_cmd")
	Observable<Response<JsonObject>> sendCommand(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QuerySendCommandParams params);

	@FormUrlEncoded
	@POST("./?svc=get_cmd_templates")
	Observable<Response<JsonElement>> getCommandTemplates(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitIdParams params);


	/**
	 * getReportTemplates returns JSON only; the report exports themselves go through
	 * ReportApiInterface, which keeps the raw body.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_list_new_reports")
	Observable<Response<JsonObject>> getReportTemplates(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang);

	/**
	 * Sends no lang field; the balance query relies on the credentials and QueryUserBalanceParams
	 * alone.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_user_balance")
	Observable<Response<JsonObject>> getUserBalance(@Field("login") String login, @Field("pass") String pass, @Field("params") QueryUserBalanceParams params);

	/**
	 * getGroupsOfUnit and getGroupsOfUnitById take the same QueryGroupsParams and differ only in
	 * svc value. Which fields the server reads for each is not visible here.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_units_groups")
	Observable<Response<JsonElement>> getGroupsOfUnit(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryGroupsParams params);

	@FormUrlEncoded
	@POST("./?svc=get_units_groups_by_ids")
	Observable<Response<JsonElement>> getGroupsOfUnitById(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryGroupsParams params);

	@FormUrlEncoded
	@POST("./?svc=update_unit")
	Observable<Response<JsonObject>> renameUnit(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryRenameUnitParams params);

	@FormUrlEncoded
	@POST("./?svc=change_user_password")
	Observable<Response<JsonObject>> changePass(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryChangePassParams params);

	@FormUrlEncoded
	@POST("./?svc=get_unit_info")
	Observable<Response<JsonObject>> getUnitInfo(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitIdParams params);

	@FormUrlEncoded
	@POST("./?svc=get_driving_quality")
	Observable<Response<JsonObject>> getDrivingQuality(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryDriverQualityParams params);

	/**
	 * Like getUnitPhoto, this sends no lang field.
	 */
	@FormUrlEncoded
	@POST("./?svc=save_photo_unit")
	Observable<Response<JsonObject>> saveUnitPhoto(@Field("login") String login, @Field("pass") String pass, @Field("params") QuerySaveUnitPhotoParams params);

	@FormUrlEncoded
	@POST("./?svc=get_graph")
	Observable<Response<JsonElement>> getGraphData(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryGraphDataParams params);

	/**
	 * Returns the bare JsonObject rather than a Response. The RxJava adapter then emits only a
	 * successful body and signals an HttpException for a non-2xx status.
	 * ConnectionErrorTransformer cannot wrap this call, because its type bound needs a Response.
	 */
	@FormUrlEncoded
	@POST("./?svc=add_token")
	Observable<JsonObject> addToken(@Field("login") String login, @Field("pass") String pass, @Field("params") QueryAddTokenParams params);

	/**
	 * Reuses QueryAddTokenParams, so a token is removed with the same fields it was registered
	 * with, and this call has the same bare-body error behaviour as addToken.
	 */
	@FormUrlEncoded
	@POST("./?svc=delete_token")
	Observable<JsonObject> deleteToken(@Field("login") String login, @Field("pass") String pass, @Field("params") QueryAddTokenParams params);

	@FormUrlEncoded
	@POST("./?svc=get_cmd_history")
	Observable<Response<JsonElement>> getCmdHistory(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitMsgsParams params);

	/**
	 * This is the only path that does not start with ./, so it resolves to a default/ segment
	 * under the base URL's directory. It also sends no lang field.
	 */
	@FormUrlEncoded
	@POST("default/?svc=get_lbs_coords_from_params")
	Observable<Response<JsonObject>> sendLastMsgParams(@Field("login") String login, @Field("pass") String pass, @Field("params") QuerySendLastMsgParams params);

	@FormUrlEncoded
	@POST("./?svc=create_unit")
	Observable<Response<JsonObject>> addNewUnit(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryAddUnitParams params);

	@FormUrlEncoded
	@POST("./?svc=delete_unit")
	Observable<Response<JsonObject>> deleteUnit(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryDeleteUnitParams params);

	@FormUrlEncoded
	@POST("./?svc=get_geozones_groups")
	Observable<Response<JsonElement>> getGeoZonesGroups(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryZoneGroupsParams params);

	@FormUrlEncoded
	@POST("./?svc=get_stats_notifications")
	Observable<Response<JsonElement>> getNotifications(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryNotificationsParams params);

	/**
	 * The result is a Response-wrapped JsonObject like the other create calls, so status failures
	 * can be mapped by ConnectionErrorTransformer.
	 */
	@FormUrlEncoded
	@POST("./?svc=create_notification")
	Observable<Response<JsonObject>> createNotificationsSett(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryNotificationCreateParams params);

	@FormUrlEncoded
	@POST("./?svc=create_unit_prop")
	Observable<Response<JsonObject>> createProperty(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryCreateGoGpsPropertyParams params);

	/**
	 * getFiles shares QueryUnitMsgsParams with getUnitMsgs and getCmdHistory, and its body is a
	 * JsonElement that may be an array or an object.
	 */
	@FormUrlEncoded
	@POST("./?svc=get_unit_files")
	Observable<Response<JsonElement>> getFiles(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryUnitMsgsParams params);
}
