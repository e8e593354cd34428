package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//    verbose 1/0 : вернуть ид команды
//
//    id_unit	id трекера
//    type	тип отправки
//    cmd	String	Тип команды или сам код
public class QuerySendCommandParams {
    /**
     * verbose is 1 on every request and goes out as a JSON number, since the field is a byte.
     */
    @SerializedName("verbose")
    byte returnId = 1;
    @SerializedName("id_unit")
    long unitId;
    @SerializedName("type")
    String type;
    @SerializedName("cmd")
    String text;

    public QuerySendCommandParams(long unitId, String type, String text) {
        this.unitId = unitId;
        this.type = type;
        this.text = text;
    }

    public QuerySendCommandParams(long unitId, String text) {
        // The two-argument form sends with type "tcp".
        this(unitId, "tcp", text);
    }

    @Override
    public String toString() {
      return ApiModule.getInstance().getGson().toJson(this, QuerySendCommandParams.class);
    }
}
