/*
 * Names a unit to delete by its id, and toString serializes it with ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//    id_unit
//    forever Permanently or hidden

public class QueryDeleteUnitParams {
  @SerializedName("forever")
  boolean forever = false;
  @SerializedName("id_unit")
  long unitId;

  public QueryDeleteUnitParams(long unitId) {
    this.unitId = unitId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryDeleteUnitParams.class);
  }
}
