/*
 * Describes one sensor as Gson reads it: name, id, type, message parameter, measurement unit and a
 * visibility flag, most of them read through getters.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DtoSensorInfo {
    @Expose
    @SerializedName("name")
    private String name;        //name of sensor
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("type")
    private String type;
    /**
     * msg_param has no getter, so Gson fills it but this class gives no way to read it.
     */
    @Expose
    @SerializedName("msg_param")
    private String msg_param;
    @Expose
    @SerializedName("measure")
    private String measureUnit; //unit of measurement
    /**
     * Kept as the int sent in the JSON rather than as a boolean.
     */
    @Expose
    @SerializedName("is_visible")
    private int is_visible;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public int getIs_visible() {
        return is_visible;
    }
}
