package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Command for a unit: send type and command text (the "type" and "cmd" of send_cmd).
 */
public class CommandTemplate {
    @SerializedName("id_unit")
    private long unitId;
    @SerializedName("type")
    private String type;
    @SerializedName("text")
    private String text;

    public CommandTemplate() {
    }

    /**
     * Sent with type "tcp", like QuerySendCommandParams' two-argument form.
     */
    public CommandTemplate(long unitId, String text) {
        this.unitId = unitId;
        this.type = "tcp";
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
