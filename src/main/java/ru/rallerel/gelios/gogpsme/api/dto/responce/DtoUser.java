/*
 * Gson fills each field from its main key or its alternate, e.g. "login" fills name; when both
 * keys appear, the one that comes last in the JSON wins.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Account data of get_user_info. The balance comes from a separate call. restricted is null when
 * absent.
 */
public class DtoUser {
    /**
     * Boxed Long, so id stays null when neither "id" nor "id_user" is present.
     */
    @Expose
    @SerializedName(value = "id", alternate = {"id_user"})
    private Long id;
    @Expose
    @SerializedName(value = "name", alternate = {"login"})
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName(value = "email", alternate = {"mail"})
    private String mail;
    /**
     * Primitive float, so a missing unit_cost reads as 0.0, not null.
     */
    @Expose
    @SerializedName("unit_cost")
    private float unitCost;
    @Expose
    @SerializedName("restricted")
    private Boolean restricted;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public float getUnitCost() {
        return unitCost;
    }

    public Boolean getRestricted() {
        return restricted;
    }
}
