/*
 * Holds one unit as Gson reads it, with its sensor descriptions, a DtoDriver, the info field and
 * the last message as a DtoLmsg. Only getInfo does any work: it turns info into text whatever JSON
 * form it arrived in.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DtoUnitInfo {
    /**
     * unitId and creator are boxed, so a missing id or creator key leaves null.
     */
    @Expose
    @SerializedName("id")
    private Long unitId;
    @Expose
    @SerializedName("creator")
    private Long creator;
    @Expose
    @SerializedName("hw_id")
    private String hvId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("phone2")
    private String phone2;
    @Expose
    @SerializedName("is_free")
    private int isFree;
    @Expose
    @SerializedName("hw_type")
    private String hwType;
    @Expose
    @SerializedName("unit_icon")
    private String icon;
    @Expose
    @SerializedName("removed")
    private int isRemoved;
    /**
     * Null when the JSON has no sensors key; otherwise each element is a DtoSensorInfo.
     */
    @Expose
    @SerializedName("sensors")
    private List<DtoSensorInfo> sensorsInfo;
    @Expose
    @SerializedName("driver")
    private DtoDriver driver;
    /**
     * info comes as a JSON string or as a nested object (see DtoInfo); getInfo gives its JSON text.
     */
    @Expose
    @SerializedName("info")
    private JsonElement info;
    @Expose
    @SerializedName("lmsg")
    private DtoLmsg lmsg;


    public Long getCreator() {
        return creator;
    }

    public Long getUnitId() {
        return unitId;
    }

    public String getHvId() {
        return hvId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhone2() {
        return phone2;
    }

    public int getIsFree() {
        return isFree;
    }

    public String getHwType() {
        return hwType;
    }

    public String getIcon() {
        return icon;
    }

    public int getIsRemoved() {
        return isRemoved;
    }

    public List<DtoSensorInfo> getSensorsInfo() {
        return sensorsInfo;
    }

    public DtoDriver getDriver() {
        return driver;
    }

    /**
     * Returns null when info is absent or JSON null. A string primitive gives its content without
     * the surrounding quotes, and an object gives its compact JSON from toString, so either form
     * yields text such as {"year":"2018"}.
     */
    public String getInfo() {
        if (info == null || info.isJsonNull()) return null;
        return info.isJsonPrimitive() ? info.getAsString() : info.toString();
    }

    public DtoLmsg getLmsg() {
        return lmsg;
    }
}
