/*
 * Requests a unit's messages between two times, with a comma-separated list of fields to return;
 * toString serializes via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

/**
 * Параметры запроса сообщений трекера
 */
public class QueryUnitMsgsParams {
  @SerializedName("id_unit")
  private long unitId;
  @SerializedName("from")
  private long from;
  @SerializedName("to")
  private long to;
  @SerializedName("fields")
  private String fields;


  public QueryUnitMsgsParams(long unitId, long from, long to) {
    // Without a field list, the request asks only for "lat,lon,time,speed", four fields in all.
    this(unitId, from, to, "lat,lon,time,speed");
  }
  public QueryUnitMsgsParams(long unitId, long from, long to, String fields) {
    this.unitId = unitId;
    this.from = from;
    this.to = to;
    this.fields = fields;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryUnitMsgsParams.class);
  }
}
