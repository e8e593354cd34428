package ru.rallerel.gelios.gogpsme.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddTokenPapams;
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

	@GET("?svc=create_user")
	Observable<Response<JsonObject>> createUser(@Query("token") String token, @Query("params") QueryCreateUserParams params);

	@GET("?svc=get_user_info")
	Observable<Response<JsonObject>> getUserInfo(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang);

	@GET("?svc=get_geozones")
	Observable<Response<JsonElement>> getGeoZones(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang);

	@GET("?svc=create_geozone")
	Observable<Response<JsonObject>> addGeoZones(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryAddZoneParams params);

	@GET("?svc=delete_geozone")
	Observable<Response<JsonObject>> removeGeoZones(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryRemoveZoneParams params);

	@GET("?svc=count_units")
	Observable<Response<JsonObject>> getUnitsCount(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang);

	@GET("?svc=get_units_paging")
	Observable<Response<JsonElement>> getUnitsPaging(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitsPagingParams contacts);

	@GET("?svc=get_units")
	Observable<Response<JsonElement>> getUnits(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitsParams contacts);

	@FormUrlEncoded
	@POST("./?svc=get_photo_unit")
	Observable<Response<JsonObject>> getUnitPhoto(@Field("login") String login, @Field("pass") String pass, @Field("params") QueryUnitIdParams contacts);

	@GET("?svc=get_unit_icon")
	Observable<Response<JsonObject>> getUnitIcon(@Query("login") String login, @Query("pass") String pass, @Query("params") QueryUnitIdParams contacts);

	@GET("?svc=get_unit_msgs")
	Observable<Response<JsonElement>> getUnitMsgs(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitMsgsParams contacts);


	@FormUrlEncoded
	@POST("./?svc=send_cmd")
	Observable<Response<JsonObject>> sendCommand(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QuerySendCommandParams contacts);

	@GET("?svc=get_cmd_templates")
	Observable<Response<JsonElement>> getCommandTemplates(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitIdParams contacts);


	@GET("?svc=get_list_new_reports")
	Observable<Response<JsonObject>> getReportTemplates(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang);

	@GET("?svc=get_user_balance")
	Observable<Response<JsonObject>> getUserBalance(@Query("login") String login, @Query("pass") String pass, @Query("params") QueryUserBalanceParams contacts);

	@GET("?svc=get_units_groups")
	Observable<Response<JsonElement>> getGroupsOfUnit(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryGroupsParams contacts);

	@GET("?svc=get_units_groups_by_ids")
	Observable<Response<JsonElement>> getGroupsOfUnitById(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryGroupsParams contacts);

	@GET("?svc=update_unit")
	Observable<Response<JsonObject>> renameUnit(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryRenameUnitParams contacts);

	@GET("?svc=change_user_password")
	Observable<Response<JsonObject>> changePass(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryChangePassParams contacts);

	@GET("?svc=get_unit_info")
	Observable<Response<JsonObject>> getUnitInfo(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitIdParams contacts);

	@GET("?svc=get_driving_quality")
	Observable<Response<JsonObject>> getDrivingQuality(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryDriverQualityParams contacts);

	@FormUrlEncoded
	@POST("./?svc=save_photo_unit")
	Observable<Response<JsonObject>> saveUnitPhoto(@Field("login") String login, @Field("pass") String pass, @Field("params") QuerySaveUnitPhotoParams contacts);

	@GET("?svc=get_graph")
	Observable<Response<JsonElement>> getGraphData(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryGraphDataParams contacts);

	@GET("?svc=add_token")
	Observable<JsonObject> addToken(@Query("login") String login, @Query("pass") String pass, @Query("params") QueryAddTokenPapams contacts);

	@GET("?svc=delete_token")
	Observable<JsonObject> deleteToken(@Query("login") String login, @Query("pass") String pass, @Query("params") QueryAddTokenPapams contacts);

	@GET("?svc=get_cmd_history")
	Observable<Response<JsonElement>> getCmdHistory(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitMsgsParams contacts);

	@GET("default/?svc=get_lbs_coords_from_params")
	Observable<Response<JsonObject>> sendLastMsgParams(@Query("login") String login, @Query("pass") String pass, @Query("params") QuerySendLastMsgParams contacts);

	@GET("?svc=create_unit")
	Observable<Response<JsonObject>> addNewUnit(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryAddUnitParams contacts);

	@GET("?svc=delete_unit")
	Observable<Response<JsonObject>> deleteUnit(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryDeleteUnitParams contacts);

	@GET("?svc=get_geozones_groups")
	Observable<Response<JsonElement>> getGeoZonesGroups(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryZoneGroupsParams contacts);

	@GET("?svc=get_stats_notifications")
	Observable<Response<JsonElement>> getNotifications(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryNotificationsParams contacts);

	@GET("?svc=create_notification")
	Observable<Response<JsonObject>> createNotificationsSett(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryNotificationCreateParams contacts);

	@GET("?svc=create_unit_prop")
	Observable<Response<JsonObject>> createProperty(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryCreateGoGpsPropertyParams contacts);

	@GET("?svc=get_unit_files")
	Observable<Response<JsonElement>> getFiles(@Query("login") String login, @Query("pass") String pass, @Query("lang") String lang, @Query("params") QueryUnitMsgsParams contacts);
}
