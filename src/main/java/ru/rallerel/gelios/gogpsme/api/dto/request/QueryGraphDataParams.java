/*
 * Requests chart data for one unit between two times, naming the fields and sensor ids to return;
 * toString serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

/**
 * Параметры запроса данных графика
 */
public class QueryGraphDataParams {
  @SerializedName("id_unit")
  private long unitId;
  @SerializedName("from")
  private long from;
  @SerializedName("to")
  private long to;
  @SerializedName("fields")
  private List<String> fields;
  @SerializedName("sensors_ids")
  private List<String> sensors;


  /**
   * Mind the argument order: sensors come before fields here, while the field declarations list
   * fields first.
   */
  public QueryGraphDataParams(long unitId, long from, long to, List<String> sensors, List<String> fields) {
    this.unitId = unitId;
    this.from = from;
    this.to = to;
    this.fields = fields;
    this.sensors = sensors;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryGraphDataParams.class);
  }
}
