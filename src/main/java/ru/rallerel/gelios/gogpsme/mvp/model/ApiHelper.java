/*
 * Wraps each remote API call in an RxJava 1 Observable that sends the login, password and language
 * held by the LoginManager, with the Gson from ApiModule.getInstance() turning replies into app
 * entities, mostly through DtoMapper. Most pipelines pass the Retrofit response through one of
 * three inner transformers: an object checker, an array checker or a report checker. Each turns an
 * "error" member in the body into a GeliosException carrying the server's code and "data_error"
 * text. Nothing is sent until a caller subscribes, except in sendLastMsgParams, which subscribes
 * by itself and returns the Subscription.
 */
package ru.rallerel.gelios.gogpsme.mvp.model;

import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.api.ConnectionErrorTransformer;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddUnitParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddZoneParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryChangePassParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryCreateGoGpsPropertyParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryCreateUserParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryDeleteUnitParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryDriverQualityParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryExecGroupReportParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryExportReportParams;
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
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryUserBalanceParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryZoneGroupsParams;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoGeoZone;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoGroup;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoGroupOfZone;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoLastMsgParams;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoLmsg;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoReportTemplate;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoResponse;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUnitFile;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUnitInfo;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUser;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CmdHistory;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.DriverQualityResult;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GraphData;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Group;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ReportTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.SensorInfo;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;
import ru.rallerel.gelios.gogpsme.utils.DtoMapper;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Keeps no state beyond the injected ApiModule and LoginManager. Each method reads the credentials
 * while it builds its Observable, so a login change affects only Observables created after it.
 */
public class ApiHelper {

    /**
     * Supplies the Retrofit service interfaces: getApi() serves most calls and getReportApi()
     * serves the two report exports. Parsing uses the singleton's Gson instead of this field.
     */
    private ApiModule apiModule;
    /**
     * Source of the login, password, language and time zone placed in requests; read on every
     * method call, never cached here.
     */
    private LoginManager account;
    /**
     * Logs the server's data_error text before an error is thrown, and the mapping failures that
     * some methods turn into null results.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApiHelper.class);

    /**
     * Stores both collaborators as given; every request method calls into both, so both must be
     * non-null before any method runs.
     */
    public ApiHelper(ApiModule apiModule, LoginManager account) {
        this.apiModule = apiModule;
        this.account = account;
    }

    public Observable<List<ReportTemplate>> getReportTemplates() {
        // subscribeOn(io) runs the HTTP call on the io pool and observeOn(computation) moves
        // parsing and the subscriber's callbacks to the computation pool; the same pair is used by
        // every method here, so callers that update views must switch threads themselves.
        return apiModule.getApi().getReportTemplates(account.getLogin(), account.getPassword(), account.getLanguage())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<List<ReportTemplate>>>() {
                    @Override
                    public Observable<List<ReportTemplate>> call(JsonObject json) {
                        // A body without "reports" makes get return null, so getAsJsonArray throws
                        // and the stream ends in onError instead of emitting an empty list.
                        return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json.get("reports").getAsJsonArray(), DtoReportTemplate[].class)));
                    }
                });
    }

    /**
     * Exports one report with no unit filter by passing a null unit array to the full overload.
     */
    public Observable<Response<ResponseBody>> getReport(long reportId, long from, long to, String format, String email) {
        return getReport(reportId, from, to, format, null, email);
    }

    public Observable<Response<ResponseBody>> getReport(long reportId, long from, long to, String format, Long[] unitId, String email) {
        QueryExportReportParams params = new QueryExportReportParams(reportId, from, to, account.getLanguage(), format, unitId, email);
        // Goes through getReportApi and emits the raw Response so the caller can read the file
        // bytes; ErrorTransformerForReport receives whatever ConnectionErrorTransformer emits.
        return apiModule.getReportApi().exportReport(account.getLogin(), account.getPassword(), account.getLanguage(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ConnectionErrorTransformer<>())
                .compose(new ErrorTransformerForReport());
    }

    /**
     * Group-report counterpart of the five-argument getReport, again with a null unit array.
     */
    public Observable<Response<ResponseBody>> getReportsGroup(long reportId, long from, long to, String format, String email) {
        return getReportsGroup(reportId, from, to, format, null,  email);
    }

    public Observable<Response<ResponseBody>> getReportsGroup(long reportId, long from, long to, String format, Long[] unitId, String email) {
        QueryExecGroupReportParams params = new QueryExecGroupReportParams(reportId, from, to, account.getLanguage(), format, unitId, email);
        // Same pipeline as getReport, but calls exportGroupReport with QueryExecGroupReportParams.
        return apiModule.getReportApi().exportGroupReport(account.getLogin(), account.getPassword(), account.getLanguage(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ConnectionErrorTransformer<>())
                .compose(new ErrorTransformerForReport());
    }

    /**
     * Lets a report download pass unchanged unless its body is JSON, since a JSON body is a status
     * reply, not a file. Example: an application/json body {"error": 12, "data_error": "x"}
     * becomes GeliosException(12, "x"), while an application/pdf body is never read here.
     */
    public class ErrorTransformerForReport implements Observable.Transformer<Response<ResponseBody>, Response<ResponseBody>> {

        @Override
        public Observable<Response<ResponseBody>> call(Observable<Response<ResponseBody>> responseObservable) {
            return responseObservable.doOnNext(new Action1<Response<ResponseBody>>() {
                @Override
                public void call(Response<ResponseBody> response) {
                    // contentLength is -1 when the length is unknown, so only a declared length of
                    // zero counts as empty below.
                    final long len = response.body().contentLength();
                    // Only the media subtype is compared, so application/json and text/json both
                    // take this branch.
                    if (response.body().contentType().subtype().equals("json")) {
                        // A JSON body declared empty cannot hold an error object, so it is
                        // rejected with code 700 before any read.
                        if (len == 0) {
                            throw new GeliosException(700, "Empty response");
                        }

                        // Parse failures land in the generic catch and the response passes
                        // unchanged; a GeliosException thrown inside is caught separately and
                        // rethrown so it still reaches onError.
                        try {
                            byte[] bytes = response.body().bytes();
                            String responseStr = new String(bytes, "UTF-8").trim();
                            // Trimming first lets whitespace around the JSON object pass the
                            // parser.
                            JsonObject responseJson = new JsonParser().parse(responseStr).getAsJsonObject();

                            // Only "error" is tested; if "data_error" is missing, the getAsString
                            // call throws a NullPointerException, the generic catch swallows it,
                            // and the response passes on.
                            if (responseJson.has("error")) {
                                logger.error("error:" + responseJson.get("data_error"));
                                throw new GeliosException(responseJson.get("error").getAsInt(), responseJson.get("data_error").getAsString());
                            }
                        } catch (GeliosException e) {
                            // Rethrown here so the catch-all clause below cannot hide the server
                            // error.
                            throw e;
                        } catch (Exception ignored) {

                        }
                    }
                }
            });
        }
    }

    public Observable<Unit> getUnit(long unitId, boolean isFreeAccount) {
        return apiModule.getApi().getUnitInfo(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryUnitIdParams(unitId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Unit>>() {
                    @Override
                    public Observable<Unit> call(JsonObject jsonElement) {
                        try {
                            // isFreeAccount goes to DtoMapper along with the DtoUnitInfo. Any
                            // exception from deserializing or mapping is replaced by an emitted
                            // null, so subscribers must handle a null Unit; server errors still
                            // arrive through onError.
                            return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(jsonElement, DtoUnitInfo.class), isFreeAccount));
                        } catch (Exception e) {
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<Integer> getUnitsCount() {
        return apiModule.getApi().getUnitsCount(account.getLogin(), account.getPassword(), account.getLanguage())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(JsonObject json) {
                        // A missing or non-numeric "count" throws here and ends the stream with an
                        // error.
                        return Observable.just(Integer.valueOf(json.get("count").getAsInt()));
                    }
                });
    }

    /**
     * page and perPage are forwarded as is. isFreeAccount is passed through to the mapper.
     */
    public Observable<List<Unit>> getAllUnitPagingFromServer(long page, int perPage, final boolean isFreeAccount) {
        // ErrorTransformerForArrays fails the stream on any object body, so only an array reaches
        // the mapper, which gets the DtoUnitInfo array plus isFreeAccount.
        return apiModule.getApi().getUnitsPaging(account.getLogin(), account.getPassword(), account.getLanguage(),
                new QueryUnitsPagingParams(page, perPage))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Unit>>>() {
                    @Override
                    public Observable<List<Unit>> call(JsonElement json) {
                        return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json.getAsJsonArray(), DtoUnitInfo[].class), isFreeAccount));
                    }
                });
    }

    public Observable<List<Group>> getGroupsFromServer() {
        // Builds QueryGroupsParams from null, while getGroupIdsFromServer passes true to the same
        // getGroupsOfUnit call; here the array is read as DtoGroup objects and mapped.
        return apiModule.getApi().getGroupsOfUnit(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryGroupsParams(null))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Group>>>() {
                    @Override
                    public Observable<List<Group>> call(JsonElement json) {
                        return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json.getAsJsonArray(), DtoGroup[].class)));
                    }
                });
    }

    public Observable<List<Group>> getGroupsFromServer(List<Long> groupIds) {
        // Same mapping as the no-argument overload, but calls getGroupsOfUnitById with the given
        // id list wrapped in QueryGroupsParams.
        return apiModule.getApi().getGroupsOfUnitById(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryGroupsParams(groupIds))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Group>>>() {
                    @Override
                    public Observable<List<Group>> call(JsonElement json) {
                        return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json.getAsJsonArray(), DtoGroup[].class)));
                    }
                });
    }

    public Observable<List<Long>> getGroupIdsFromServer() {
        // Expects a plain array of numbers and returns it with 0 appended, e.g. a body [5, 9]
        // yields [5, 9, 0].
        return apiModule.getApi().getGroupsOfUnit(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryGroupsParams(true))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Long>>>() {
                    @Override
                    public Observable<List<Long>> call(JsonElement json) {

                        // Arrays.asList gives a fixed-size view, so the ids are copied into an
                        // ArrayList first; adding to the view itself would throw
                        // UnsupportedOperationException.
                        List<Long> list = Arrays.asList(ApiModule.getInstance().getGson().fromJson(json.getAsJsonArray(), Long[].class));
                        List<Long> arrayList = new ArrayList<Long>(list);
                        // 0L is a long and cannot narrow to an int index, so this resolves to
                        // add(Long) and appends at the end instead of inserting at position 0.
                        arrayList.add(0L);

                        return Observable.just(arrayList);
                    }
                });
    }

    public Observable<List<GroupOfZone>> getGroupOfZone() {
        return apiModule.getApi().getGeoZonesGroups(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryZoneGroupsParams())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<GroupOfZone>>>() {
                    @Override
                    public Observable<List<GroupOfZone>> call(JsonElement json) {
                        try {
                            // Deserializes the whole element as DtoGroupOfZone[]; any failure is
                            // logged and an emitted null list takes its place.
                            return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json, DtoGroupOfZone[].class)));
                        } catch (Exception e) {
                            logger.error("getGroupOfZone error: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<List<Geozone>> getGeozones() {
        return apiModule.getApi().getGeoZones(account.getLogin(), account.getPassword(), account.getLanguage())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Geozone>>>() {
                    @Override
                    public Observable<List<Geozone>> call(JsonElement json) {
                        try {
                            // Same fallback as getGroupOfZone: a deserializing or mapping failure
                            // is logged and emitted as a null list.
                            return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json, DtoGeoZone[].class)));
                        } catch (Exception e) {
                            logger.error("getGeoZones: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<String> addGeozone(Geozone zone, long groupId) {
        // Negative group ids are sent as 0, e.g. -1 becomes 0 while 7 stays 7.
        long realGroupId = groupId < 0 ? 0 : groupId;
        return apiModule.getApi().addGeoZones(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryAddZoneParams(zone, realGroupId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<String>>() {
                    @Override
                    public Observable<String> call(JsonObject json) {
                        // The new zone's "id" is emitted as a string; a reply without it ends the
                        // stream with an error.
                        return Observable.just(json.get("id").getAsString());
                    }
                });
    }

    static final String send_cmd = "send_cmd";
    /**
     * Creates a notification setting for one unit and one zone. name is passed twice, and the
     * numeric arguments are fixed. The value emitted is the "result" member as an int.
     */
    public Observable<Integer> addNotificationsSetts(long zoneId, long unitId, long groupId, String name) {
        // Each list holds exactly one id, so the setting covers only the given unit and group.
        ArrayList<Long> unitIds = new ArrayList<>();
        unitIds.add(unitId);

        ArrayList<Long> groupIds = new ArrayList<>();
        groupIds.add(groupId);

        QueryNotificationCreateParams createParams = QueryNotificationCreateParams
                .createNewRequest(name, 15, 3, zoneId,
                        name, new int[]{3,}, unitIds, groupIds);

        return apiModule.getApi().createNotificationsSett(account.getLogin(), account.getPassword(), account.getLanguage(), createParams)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .concatMap(json -> {
                    int settId = 0;
                    try {
                        settId = json.get("result").getAsInt();
                    } catch (Exception e) {
                    }
                    return Observable.just(settId);
                });
    }

    public Observable<Boolean> removeGeozone(long zoneId) {
        return apiModule.getApi().removeGeoZones(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryRemoveZoneParams(zoneId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject json) {
                        // Unlike deleteUnit, a missing "result" ends the stream with an error
                        // instead of giving false.
                        return Observable.just(Boolean.valueOf(json.get("result").getAsBoolean()));
                    }
                });
    }

    public Observable<String> addUnit(String hwId, String name, String hwType, boolean isSimulator) {
        // isSimulator goes into the request params unchanged; the new "unit_id" is emitted as a
        // string.
        return apiModule.getApi().addNewUnit(account.getLogin(), account.getPassword(), account.getLanguage(),
                new QueryAddUnitParams(hwId, name, hwType, isSimulator))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<String>>() {
                    @Override
                    public Observable<String> call(JsonObject json) {
                        return Observable.just(json.get("unit_id").getAsString());
                    }
                });
    }

    public Observable<Boolean> deleteUnit(long unitId) {
        return apiModule.getApi().deleteUnit(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryDeleteUnitParams(unitId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject json) {
                        // Falls back to false when "result" is missing or unreadable, so a
                        // subscriber sees false for both a refused deletion and an odd reply.
                        boolean result = false;
                        try {
                            result = json.get("result").getAsBoolean();
                        } catch (Exception ignored) {

                        }
                        return Observable.just(result);
                    }
                });
    }

    public Observable<Boolean> renameUnit(long unitId, String name) {
        return apiModule.getApi().renameUnit(
                account.getLogin(),
                account.getPassword(),
                account.getLanguage(),
                new QueryRenameUnitParams(unitId, name))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject json) {
                        // Any body without "error" counts as success; its contents are never read.
                        return Observable.just(Boolean.valueOf(true));
                    }
                });
    }

    public Observable<List<Message>> getMessages(long unitId, long from, long to, String lastMsgPid, RealmList<SensorInfo> sensorsList) {
        // lastMsgPid goes into the query params and sensorsList goes to DtoMapper with the DtoLmsg
        // array; any deserializing or mapping failure is logged and emitted as a null list.
        return apiModule.getApi().getUnitMsgs(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryUnitMsgsParams(unitId, from, to, lastMsgPid))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Message>>>() {
                    @Override
                    public Observable<List<Message>> call(JsonElement json) {
                        try {
                            return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json, DtoLmsg[].class), sensorsList));
                        } catch (Exception e) {
                            logger.error("getUnitMsgs: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<List<Message>> getMessages(long unitId, long from, long to) {
        // Same request without a last-message marker; DtoMapper gets a null sensor list.
        return apiModule.getApi().getUnitMsgs(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryUnitMsgsParams(unitId, from, to))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Message>>>() {
                    @Override
                    public Observable<List<Message>> call(JsonElement json) {
                        try {
                            return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json, DtoLmsg[].class), null));
                        } catch (Exception e) {
                            logger.error("getUnitMsgs: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<GraphData> getGraphData(long unitId, long from, long to, List<String> sensors, List<String> fields) {
        // Turns the row-per-time array into columns: one times array plus one Float array per
        // sensor and per field, keyed by name. sensors and fields must be non-null because they
        // are iterated. Any exception, including a row without "time" or without a requested key,
        // is logged and emitted as a null GraphData.
        return apiModule.getApi().getGraphData(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryGraphDataParams(unitId, from, to, sensors, fields))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<GraphData>>() {
                    @Override
                    public Observable<GraphData> call(JsonElement json) {
                        try {
                            JsonObject[] items = ApiModule.getInstance().getGson().fromJson(json, JsonObject[].class);
                            // A field with the same name as a sensor reuses that map key: the
                            // second put replaces the sensor's array, and both loops then write
                            // into the field's array.
                            HashMap<String, Float[]> values = new HashMap<>();
                            for (String sensor : sensors) {
                                values.put(sensor, new Float[items.length]);
                            }
                            for (String field : fields) {
                                values.put(field, new Float[items.length]);
                            }
                            Long[] times = new Long[items.length];
                            // Example: sensors [t], fields [speed] and rows {time:10, s-t:1.5,
                            // f-speed:null} and {time:20, s-t:2, f-speed:40} give times [10, 20],
                            // t [1.5, 2.0] and speed [null, 40.0].
                            for (int i = 0; i < items.length; i++) {
                                JsonObject item = items[i];
                                times[i] = item.get("time").getAsLong();
                                for (String sensor : sensors) {
                                    // Sensor values come from "s-" keys and field values from "f-"
                                    // keys; a JSON null leaves the slot as a Java null, while an
                                    // absent key makes get return null, so isJsonNull throws and
                                    // the catch below runs.
                                    JsonElement value = item.get("s-" + sensor);
                                    if (!value.isJsonNull()) {
                                        values.get(sensor)[i] = value.getAsFloat();
                                    }
                                }
                                for (String field : fields) {
                                    JsonElement value = item.get("f-" + field);
                                    if (!value.isJsonNull()) {
                                        values.get(field)[i] = value.getAsFloat();
                                    }
                                }
                            }
                            return Observable.just(new GraphData(times, values));
                        } catch (Exception e) {
                            logger.error("getGraphData error: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<DriverQualityResult> execDriverQuality(long unitId, long from, long to, int maxSpeed) {
        return apiModule.getApi().getDrivingQuality(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryDriverQualityParams(unitId, from, to, maxSpeed))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<DriverQualityResult>>() {
                    @Override
                    public Observable<DriverQualityResult> call(JsonObject json) {
                        try {
                            // The TypeToken keeps the DriverQualityResult type argument that
                            // erasure would drop, so Gson can fill the generic DtoResponse
                            // wrapper; its inner response is emitted, and failures become null.
                            DtoResponse<DriverQualityResult> response = ApiModule.getInstance().getGson().fromJson(json, new TypeToken<DtoResponse<DriverQualityResult>>() {
                            }.getType());
                            return Observable.just(response.getResponse());
                        } catch (Exception e) {
                            logger.error("execDriverQuality: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<List<Notification>> getNotifications(long from, long to) {
        return apiModule.getApi().getNotifications(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryNotificationsParams(from, to))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<Notification>>>() {
                    @Override
                    public Observable<List<Notification>> call(JsonElement json) {
                        try {
                            // Deserializes straight into Notification entities without DtoMapper;
                            // the list from Arrays.asList is fixed-size, and failures are logged
                            // and emitted as null.
                            return Observable.just(Arrays.asList(ApiModule.getInstance().getGson().fromJson(json, Notification[].class)));
                        } catch (Exception e) {
                            logger.error("getNotifications: " + e.getMessage());
                            return Observable.just(null);
                        }
                    }
                });
    }

    public Observable<List<CommandTemplate>> getCommandTemplates(long unitId) {
        return apiModule.getApi().getCommandTemplates(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryUnitIdParams(unitId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<CommandTemplate>>>() {
                    @Override
                    public Observable<List<CommandTemplate>> call(JsonElement json) {
                        // No catch here, so a deserializing failure ends the stream with an error
                        // instead of emitting null; the list is fixed-size.
                        return Observable.just(Arrays.asList(ApiModule.getInstance().getGson().fromJson(json, CommandTemplate[].class)));
                    }
                });
    }

    public Observable<Pair<Long, Long>> sendCommand(long unitId, CommandTemplate commandTemplate) {
        // Only the template's type and text are sent, not the whole template.
        QuerySendCommandParams params = new QuerySendCommandParams(unitId, commandTemplate.getType(), commandTemplate.getText());
        return apiModule.getApi().sendCommand(account.getLogin(), account.getPassword(), account.getLanguage(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Pair<Long, Long>>>() {
                    @Override
                    public Observable<Pair<Long, Long>> call(JsonObject json) {
                        // The pair is (savedCommandId, time_cmd): both come from the body when
                        // savedCommandId is present, (0, 0) when only a true "result" is present,
                        // and (-1, -1) otherwise, e.g. {"result": false} yields (-1, -1);
                        // savedCommandId without time_cmd ends in an error.
                        Long savedCommandId = -1L;
                        Long timeCmd = -1L;
                        if (json.has("savedCommandId")) {
                            savedCommandId = json.get("savedCommandId").getAsLong();
                            timeCmd = json.get("time_cmd").getAsLong();
                        } else if (json.has("result") && json.get("result").getAsBoolean()) {
                            savedCommandId = 0L;
                            timeCmd = 0L;
                        }
                        return Observable.just(new Pair(savedCommandId, timeCmd));
                    }
                });
    }

    public Observable<Boolean> createProperty(long unitId, String key, Object value) {
        // value is passed as a plain Object into QueryCreateGoGpsPropertyParams; a reply without
        // "result" ends the stream with an error.
        QueryCreateGoGpsPropertyParams params = new QueryCreateGoGpsPropertyParams(unitId, key, value);
        return apiModule.getApi().createProperty(account.getLogin(), account.getPassword(), account.getLanguage(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject json) {
                        return Observable.just(Boolean.valueOf(json.get("result").getAsBoolean()));
                    }
                });
    }

    public Subscription sendLastMsgParams(String deviceId) {
        // Starts the request at once and returns the Subscription, so the caller can only cancel
        // it; no language is sent, no error transformer runs, and failures only print a stack
        // trace.
        return apiModule.getApi()
                .sendLastMsgParams(account.getLogin(), account.getPassword(), new QuerySendLastMsgParams(deviceId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Observer<Response<JsonObject>>() {
                    @Override
                    public void onCompleted() {
                        Log.i("OnCompleted", "");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Response<JsonObject> response) {
                        // The reply's accuracy and location are stored in Prefs under "Accuracy",
                        // "Lat" and "Lng", where later code can read them without a request.
                        DtoLastMsgParams dtoLastMsgParams = ApiModule.getInstance().getGson().fromJson(response.body(), DtoLastMsgParams.class);

                        int accuracyVal = dtoLastMsgParams.getAccuracy();
                        double latVal = dtoLastMsgParams.getLocation().getLat();
                        double lngVal = dtoLastMsgParams.getLocation().getLng();

                        Prefs.putInt("Accuracy", accuracyVal);
                        Prefs.putDouble("Lat", latVal);
                        Prefs.putDouble("Lng", lngVal);


                        try {
                            Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(response.body(), DtoLastMsgParams.class), null));
                        } catch (Exception ignored) {
                            Observable.just(null);
                        }
                    }
                });
    }

    public Observable<String> getUnitIcon(long unitId) {
        // Sends login and password only, with no language, and emits the "reports" member read as
        // a string and passed back through Gson as a String.
        return apiModule.getApi().getUnitIcon(account.getLogin(), account.getPassword(), new QueryUnitIdParams(unitId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<String>>() {
                    @Override
                    public Observable<String> call(JsonObject json) {
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("reports").getAsString(), String.class));
                    }
                });
    }

    public Observable<String> getUnitPhoto(long unitId) {
        // Sends no language; the emitted value is the "photo" member as a string, and both
        // doOnError hooks have empty bodies, so errors reach the subscriber unchanged.
        return apiModule.getApi().getUnitPhoto(account.getLogin(), account.getPassword(), new QueryUnitIdParams(unitId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                })
                .flatMap(new Func1<JsonObject, Observable<String>>() {
                    @Override
                    public Observable<String> call(JsonObject json) {
                        return Observable.just(json.get("photo").getAsString());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    public Observable<Boolean> saveUnitPhoto(long unitId, String photo) {
        // Sends the photo string with login and password only and emits the "result" boolean; a
        // missing "result" ends the stream with an error.
        return apiModule.getApi().saveUnitPhoto(account.getLogin(), account.getPassword(), new QuerySaveUnitPhotoParams(unitId, photo))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject json) {
                        return Observable.just(Boolean.valueOf(json.get("result").getAsBoolean()));
                    }
                });
    }

    //возвращает true при удачном запросе
    public Observable<Boolean> checkAuth(String user, String pass) {
        // Tests the given user and pass rather than the stored credentials, so it can run before
        // they are saved; success only means the body was an array that parsed as numbers.
        return apiModule.getApi().getGroupsOfUnit(user, pass, account.getLanguage(), new QueryGroupsParams(true))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<Long[]>>() {
                    @Override
                    public Observable<Long[]> call(JsonElement json) {
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.getAsJsonArray(), Long[].class));
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Long[]>>() {
                    @Override
                    public Observable<Long[]> call(Throwable throwable) {
                        if (throwable instanceof GeliosException) {
                            GeliosException ge = (GeliosException) throwable;
                            if (ge.getErrorCode() != 36) {
                                throw new GeliosException(806, "Wrong login, password or dns");
                            } else {
                                throw new GeliosException(ge.getErrorCode(), ge.getMessage());
                            }
                        } else {
                            throw new RuntimeException(throwable);
                        }
                    }
                })
                .flatMap(new Func1<Long[], Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long[] longs) {
                        return Observable.just(Boolean.valueOf(true));
                    }
                });
    }

    public Observable<Boolean> changePass(String pass) {
        return apiModule.getApi().changePass(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryChangePassParams(pass))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject json) {
                        // Reads "result" when present and "password_is_changed" otherwise; a reply
                        // with neither ends the stream with an error.
                        return Observable.just(Boolean.valueOf(json.get(!json.has("result") ? "password_is_changed" : "result").getAsBoolean()));
                    }
                });
    }

    public Observable<Boolean> createUser(String user, String realName, String email, String phone, String pass) {
        // Sends only the new user name and details plus the stored language and time zone. An
        // "error" member becomes a plain RuntimeException with the data_error text, so the numeric
        // code never reaches the subscriber.
        return apiModule.getApi().createUser(user, new QueryCreateUserParams(realName, email, phone, pass, account.getLanguage(), account.getTimeZone()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ConnectionErrorTransformer<Response<JsonObject>>())
                .map(new Func1<Response<JsonObject>, JsonObject>() {
                    @Override
                    public JsonObject call(Response<JsonObject> response) {
                        JsonObject jsonObject = response.body();
                        if (jsonObject.has("error")) {
                            throw new RuntimeException(jsonObject.get("data_error").getAsString());
                        } else {
                            return response.body();
                        }
                    }
                })
                .flatMap(new Func1<JsonElement, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonElement json) {
                        return Observable.just(Boolean.valueOf(true));
                    }
                });
    }

    public Observable<User> getUserInfo() {
        return apiModule.getApi().getUserInfo(account.getLogin(), account.getPassword(), account.getLanguage())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<User>>() {
                    @Override
                    public Observable<User> call(JsonObject json) {
                        // The whole checked body is read as one DtoUser and mapped by DtoMapper.
                        return Observable.just(DtoMapper.map(ApiModule.getInstance().getGson().fromJson(json, DtoUser.class)));
                    }
                });
    }

    public Observable<String> getUserBalance(long userId) {
        // Sends no language; the "ballance" member goes through Gson as a String, so a numeric
        // balance still arrives as text, and a missing member yields null.
        return apiModule.getApi().getUserBalance(account.getLogin(), account.getPassword(), new QueryUserBalanceParams(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForObject())
                .flatMap(new Func1<JsonObject, Observable<String>>() {
                    @Override
                    public Observable<String> call(JsonObject json) {
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("ballance"), String.class));
                    }
                });
    }

    public Observable<List<DtoUnitFile>> getUnitFiles(long unitId, long from, long to) {
        // Reuses QueryUnitMsgsParams for the unit and time range and emits the DtoUnitFile array
        // as a fixed-size list with no mapping.
        return apiModule.getApi().getFiles(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryUnitMsgsParams(unitId, from, to))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<DtoUnitFile>>>() {
                    @Override
                    public Observable<List<DtoUnitFile>> call(JsonElement json) {
                        return Observable.just(Arrays.asList(ApiModule.getInstance().getGson().fromJson(json, DtoUnitFile[].class)));
                    }
                });
    }

    public Observable<List<CmdHistory>> getCmdHistory(long unitId, long from, long to) {
        // Same request shape as getUnitFiles, deserialized straight into CmdHistory entities; a
        // parse failure ends the stream with an error.
        return apiModule.getApi().getCmdHistory(account.getLogin(), account.getPassword(), account.getLanguage(), new QueryUnitMsgsParams(unitId, from, to))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .compose(new ErrorTransformerForArrays())
                .flatMap(new Func1<JsonElement, Observable<List<CmdHistory>>>() {
                    @Override
                    public Observable<List<CmdHistory>> call(JsonElement json) {
                        return Observable.just(Arrays.asList(ApiModule.getInstance().getGson().fromJson(json, CmdHistory[].class)));
                    }
                });
    }

    /**
     * Runs ConnectionErrorTransformer first, then unwraps the JsonObject body. Example: {"error":
     * 4, "data_error": "bad"} is logged and becomes GeliosException(4, "bad"), while {"id": 1}
     * passes on.
     */
    private class ErrorTransformerForObject implements Observable.Transformer<Response<JsonObject>, JsonObject> {

        @Override
        public Observable<JsonObject> call(Observable<Response<JsonObject>> responseObservable) {
            return responseObservable
                    .compose(new ConnectionErrorTransformer<Response<JsonObject>>())
                    .map(new Func1<Response<JsonObject>, JsonObject>() {
                        @Override
                        public JsonObject call(Response<JsonObject> response) {
                            JsonObject jsonObject = response.body();
                            if (jsonObject.has("error")) {
                                logger.error("error:" + jsonObject.get("data_error"));
                                throw new GeliosException(jsonObject.get("error").getAsInt(), jsonObject.get("data_error").getAsString());
                            } else {
                                return response.body();
                            }
                        }
                    });
        }
    }

    /**
     * Passes a body only when it is not a JsonObject, so arrays reach the caller and any object
     * fails the stream. Example: [1, 2] passes, {"error": 4, "data_error": "bad"} becomes
     * GeliosException(4, "bad"), and {"ok": true} becomes a RuntimeException.
     */
    private class ErrorTransformerForArrays implements Observable.Transformer<Response<JsonElement>, JsonElement> {

        @Override
        public Observable<JsonElement> call(Observable<Response<JsonElement>> responseObservable) {
            return responseObservable
                    .compose(new ConnectionErrorTransformer<Response<JsonElement>>())
                    .map(new Func1<Response<JsonElement>, JsonElement>() {
                        @Override
                        public JsonElement call(Response<JsonElement> response) {
                            JsonElement jsonElement = response.body();
                            if (jsonElement instanceof JsonObject) {
                                JsonObject jsonObject = (JsonObject) jsonElement;
                                if (jsonObject.has("error")) {
                                    logger.error("error:" + jsonObject.get("data_error"));
                                    throw new GeliosException(jsonObject.get("error").getAsInt(), jsonObject.get("data_error").getAsString());
                                } else {
                                    logger.error("error:response should be object");
                                    throw new RuntimeException("response should be object");
                                }
                            } else {
                                return response.body();
                            }
                        }
                    });
        }
    }
}
