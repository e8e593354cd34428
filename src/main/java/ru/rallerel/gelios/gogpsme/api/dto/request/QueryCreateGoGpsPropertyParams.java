/*
 * Sets a named property on a unit, with a value of any type; toString serializes through
 * ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryCreateGoGpsPropertyParams {
  @SerializedName("id_unit")
  long unitId;
  @SerializedName("prop_name")
  String prop;
  /**
   * Declared as Object, so Gson writes the value by its runtime type: a number stays a JSON number
   * and a string a JSON string.
   */
  @SerializedName("prop_value")
  Object value;

  public QueryCreateGoGpsPropertyParams(long unitId, String prop, Object value) {
    this.unitId = unitId;
    this.prop = prop;
    this.value = value;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryCreateGoGpsPropertyParams.class);
  }
}
