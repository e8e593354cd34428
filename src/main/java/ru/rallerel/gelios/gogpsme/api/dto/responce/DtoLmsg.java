/*
 * Holds the last message of a unit as Gson reads it: time, position, speed, course, satellites,
 * height, address and sensor data. Every numeric field except id is boxed, so a key missing from
 * the JSON leaves null rather than zero.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DtoLmsg {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("time")
    private Long time;
    @Expose
    @SerializedName("time_speed")
    private Long lastTimeInMove;
    @Expose
    @SerializedName("lat")
    private Double lat;
    @Expose
    @SerializedName("lon")
    private Double lon;
    @Expose
    @SerializedName("speed")
    private Integer speed = 0;
    /**
     * course starts as the same Integer 0 as speed because speed's initializer runs first, and
     * Gson overwrites either one only when its key is present.
     */
    @Expose
    @SerializedName("course")
    private Integer course = speed;
    @Expose
    @SerializedName("sats")
    private Integer sats;
    @Expose
    @SerializedName("height")
    private Double height;
    @Expose
    @SerializedName("address")
    private String address;
    /**
     * The params key is kept as raw text and sensors as an unparsed JsonArray, so decoding both is
     * up to the caller.
     */
    @Expose
    @SerializedName("params")
    private String realSensorValues;
    @Expose
    @SerializedName("sensors")
    private JsonArray sensorValues;

    public long getId() {
        return id;
    }

    public Long getTime() {
        return time;
    }

    public Long getLastTimeInMove() {
        return lastTimeInMove;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Integer getCourse() {
        return course;
    }

    public Integer getSats() {
        return sats;
    }

    public Double getHeight() {
        return height;
    }

    public String getAddress() {
        return address;
    }

    public String getRealSensorValues() {
        return realSensorValues;
    }

    public JsonArray getSensorValues() {
        return sensorValues;
    }
}
