/*
 * Mirrors the info object in the sample JSON below, and Gson binds each field to the key named in
 * its SerializedName. The class has no getters, so its values can only be read by reflection, as
 * Gson does.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//"info": {
//        "year": "2018",
//        "brand": "",
//        "isGlobalView": 1,
//        "tsPeriod": "",
//        "numberPlate": "",
//        "organization": "",
//        "engineHours": "2",
//        "tsTime": ""
//        }
public class DtoInfo {
    @Expose
    @SerializedName("year")
    private String year;
    @Expose
    @SerializedName("brand")
    private String brand;
    @Expose
    @SerializedName("isGlobalView")
    private int isGlobalView;
    @Expose
    @SerializedName("tsPeriod")
    private String tsPeriod;
    @Expose
    @SerializedName("numberPlate")
    private String numberPlate;
    @Expose
    @SerializedName("organization")
    private String organization;
    /**
     * Values that look numeric, such as "2" here and "2018" in year, arrive as JSON strings and
     * stay strings.
     */
    @Expose
    @SerializedName("engineHours")
    private String engineHours;
    @Expose
    @SerializedName("tsTime")
    private String tsTime;
}
