/*
 * Filled by Gson. name and phone stay null when the JSON lacks them, and there are no setters.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Driver assigned to a unit.
 */
public class DtoDriver {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
