/*
 * Holds one group that Gson reads from JSON: its id, name, creator, icon and a units array of long
 * ids, each read through a getter.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DtoGroup {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("creator")
    private int creator;
    /**
     * Keeps its initial empty string when the JSON sends no icon.
     */
    @Expose
    @SerializedName("icon")
    private String icon = "";
    /**
     * Stays null when the JSON has no units key, so callers must check it before iterating.
     */
    @Expose
    @SerializedName("units")
    private long[] units;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCreator() {
        return creator;
    }

    public String getIcon() {
        return icon;
    }

    public long[] getUnits() {
        return units;
    }
}
