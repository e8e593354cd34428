/*
 * Pairs a DtoLocation with an integer accuracy, both bound by Gson, and accuracy stays 0 and
 * location null when their keys are missing.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DtoLastMsgParams {
    @Expose
    @SerializedName("location")
    private DtoLocation location;
    @Expose
    @SerializedName("accuracy")
    private int accuracy;

    public DtoLocation getLocation() {
        return location;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
