/*
 * Realm and Gson entity for a command history record with unit id, creation and send times and
 * command text; it has only getters, so its values come from JSON or Realm.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CmdHistory extends RealmObject {

    @PrimaryKey
    @SerializedName("id")
    long id;

    @SerializedName("id_unit")
    long idUnit;

    @SerializedName("time_cmd")
    long timeCreate;

    @SerializedName("time_send")
    long timeSend;

    @SerializedName("text_cmd")
    String textCmd;

    /**
     * These defaults survive JSON that lacks a key: idUnit stays -1, both times stay 0 and textCmd
     * stays empty rather than null.
     */
    public CmdHistory() {
        this.idUnit = -1;
        this.timeCreate = 0;
        this.timeSend = 0;
        this.textCmd = "";
    }


    public long getId() {
        return id;
    }

    public long getIdUnit() {
        return idUnit;
    }

    public long getTimeCreate() {
        return timeCreate;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public String getTextCmd() {
        return textCmd;
    }
}
