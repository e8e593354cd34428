/*
 * Describes a geozone by name, description, radius, perimeter and two surface areas, all
 * serialized by toString through ApiModule's Gson. No constructor or setter is declared, so every
 * field of a new instance starts as null.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryCreateGeozoneParams {
    @SerializedName("description")
    private String description;
//    perimeter
    @SerializedName("perimenter")
    private Double perimeter;
//    surface_area
    @SerializedName("surface_area")
    private Double surfaceArea;
//    docs_surface_area
    @SerializedName("docs_surface_area")
    private Double surfaceAreaDoc;
//    radius
    @SerializedName("radius")
    private Double radius;
    @SerializedName("name")
    private String name;

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryCreateGeozoneParams.class);
    }
}
