/*
 * Builds the body for creating or editing a notification. The constructor is private, so instances
 * come only from the two static factories, which fill the same fields but differ in two ways:
 * createNewRequest sets action_type to 3 and leaves notif_id null, while createEditRequest sets
 * notif_id and keeps action_type at its default of 1. Both turn null or empty unit and group lists
 * into null. toString serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryNotificationCreateParams {

    @SerializedName("name_notification")
    private String name;
    @SerializedName("text_notification")
    private String text;
    /**
     * Boxed so it can be null: the edit factory takes a Long and passes null through, while the
     * new-request factory takes a primitive long and always sets a value.
     */
    @SerializedName("id_geozone")
    private Long geozoneId;
    @SerializedName("type")
    private Integer type;
    @SerializedName("type_notification")
    private Integer typeNotification;
    @SerializedName("notif_id")
    private Long notifId;
    @SerializedName("notif_type")
    private int[] typeOfEvent;
    @SerializedName("id_units")
    private List<Long> unitsIds;
    @SerializedName("id_groups")
    private List<Long> groupsIds;
    /**
     * for_mobile is 1 in every instance, and no factory changes it.
     */
    @SerializedName("for_mobile")
    private int forMobile = 1;
    @SerializedName("action_type")
    private int actionType = 1;

    private QueryNotificationCreateParams(){
    }

    /**
     * Требуемые параметры для создания новой нотификации
     *
     * @param name
     * @param type
     * @param typeNotification
     * @param geozoneId
     * @param text
     */
    public static QueryNotificationCreateParams createNewRequest(String name, int type, int typeNotification, long geozoneId, String text, int[]typeOfEvent, List<Long> units, List<Long> groups) {
        QueryNotificationCreateParams queryNotificationCreateParams = new QueryNotificationCreateParams();
        queryNotificationCreateParams.name = name;
        queryNotificationCreateParams.text = text;
        queryNotificationCreateParams.geozoneId = geozoneId;
        queryNotificationCreateParams.type = type;
        queryNotificationCreateParams.typeNotification = typeNotification;
        queryNotificationCreateParams.typeOfEvent = typeOfEvent;
        // An empty list is handled like a missing one, so [] becomes null rather than an empty
        // JSON array.
        queryNotificationCreateParams.unitsIds = units==null||units.isEmpty()?null:units;
        queryNotificationCreateParams.groupsIds = groups==null||groups.isEmpty()?null:groups;
        queryNotificationCreateParams.actionType=3;
        return queryNotificationCreateParams;
    }

    /**
     * Требуемые параметры для редактирования нотификации
     *
     * @param notifId
     * @param name
     * @param type
     * @param typeNotification
     * @param geozoneId
     * @param text
     */
    public static QueryNotificationCreateParams createEditRequest(long notifId, String name, int type, int typeNotification, Long geozoneId, String text, int[]typeOfEvent, List<Long> units, List<Long> groups) {
        QueryNotificationCreateParams queryNotificationCreateParams = new QueryNotificationCreateParams();
        // The id of the notification being edited comes from a primitive long, so an edit request
        // always carries a value here, which may be 0.
        queryNotificationCreateParams.notifId = notifId;
        queryNotificationCreateParams.name = name;
        queryNotificationCreateParams.text = text;
        queryNotificationCreateParams.geozoneId = geozoneId;
        queryNotificationCreateParams.type = type;
        queryNotificationCreateParams.typeNotification = typeNotification;
        queryNotificationCreateParams.typeOfEvent = typeOfEvent;
        queryNotificationCreateParams.unitsIds = units==null||units.isEmpty()?null:units;
        queryNotificationCreateParams.groupsIds = groups==null||groups.isEmpty()?null:groups;
        return queryNotificationCreateParams;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryNotificationCreateParams.class);
    }
}
