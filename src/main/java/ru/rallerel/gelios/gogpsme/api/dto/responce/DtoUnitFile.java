/*
 * Holds a file URL and its time. The initializer block sets defaults that remain when Gson finds
 * no url or time key, so an absent time leaves Long.MAX_VALUE.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.SerializedName;

public class DtoUnitFile {
    @SerializedName("url")
    String urlString;
    @SerializedName("time")
    long timeCreate;

    {
        timeCreate = Long.MAX_VALUE;
        urlString = "";
    }

    public long getTimeCreate() {
        return timeCreate;
    }

    public void setTimeCreate(long timeCreate) {
        this.timeCreate = timeCreate;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
}
