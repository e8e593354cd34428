/*
 * Asks for driving-quality data of one unit over the span from to to, with a speed limit; toString
 * serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryDriverQualityParams {
  @SerializedName("id_unit")
  private long unitId;
  @SerializedName("from")
  private long from;
  @SerializedName("to")
  private long to;
  @SerializedName("max_speed")
  private String maxSpeed;

  public QueryDriverQualityParams(long unitId, long from, long to, int maxSpeed) {
    this.unitId = unitId;
    this.from = from;
    this.to = to;
    // The speed limit arrives as an int but is sent as a JSON string, so 90 becomes "90".
    this.maxSpeed = String.valueOf(maxSpeed);
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryDriverQualityParams.class);
  }
}
