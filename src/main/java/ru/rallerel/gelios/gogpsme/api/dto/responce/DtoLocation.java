/*
 * Coordinates read by Gson from "lat" and "lng". A missing key leaves its value at 0.0, since
 * doubles cannot be null.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DtoLocation {
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("lng")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
