package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Group of geozones, like DtoGroup for units. geozones holds the zone ids (also read from "units")
 * and is null when the JSON has neither.
 */
public class DtoGroupOfZone {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName(value = "geozones", alternate = {"units"})
    private long[] geozones;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long[] getGeozones() {
        return geozones;
    }
}
