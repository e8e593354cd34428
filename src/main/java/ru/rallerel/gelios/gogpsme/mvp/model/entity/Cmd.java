/*
 * Realm and Gson entity for a command tied to a unit; the JSON keys id, id_unit and time_cmd map
 * to the primary key, the unit id and the creation time.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Cmd extends RealmObject {

    @PrimaryKey
    @SerializedName("id")
    long id;

    @SerializedName("id_unit")
    long idUnit;

    @SerializedName("time_cmd")
    long timeCreate;

    /**
     * Gson runs this constructor before filling fields, so JSON without id_unit leaves idUnit at
     * -1 and JSON without time_cmd leaves 0.
     */
    public Cmd() {
        this.idUnit = -1;
        this.timeCreate = 0;
    }

    public Cmd(long id, long idUnit, long timeCreate) {
        this.id = id;
        this.idUnit = idUnit;
        this.timeCreate = timeCreate;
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
}
