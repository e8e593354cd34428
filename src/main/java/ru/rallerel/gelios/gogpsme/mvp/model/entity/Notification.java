package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Notification event: time in Unix seconds, type (index into notifications_type_array) and text.
 */
public class Notification {
    @SerializedName("time")
    private long time;
    @SerializedName("type")
    private int type;
    @SerializedName("message")
    private String message;

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
