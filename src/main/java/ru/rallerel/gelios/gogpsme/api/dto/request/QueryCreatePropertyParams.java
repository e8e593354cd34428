/*
 * Sets a named property on a unit by id, with the value always given as a string; toString returns
 * the JSON built by ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryCreatePropertyParams {
  @SerializedName("id_unit")
  long unitId;
  @SerializedName("prop_name")
  String prop;
  /**
   * Numbers must be turned into text by the caller, so 60 is sent as "60".
   */
  @SerializedName("prop_value")
  String value;

  public QueryCreatePropertyParams(long unitId, String prop, String value) {
    this.unitId = unitId;
    this.prop = prop;
    this.value = value;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryCreatePropertyParams.class);
  }
}
