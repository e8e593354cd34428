/*
 * Carries a single unit id under id_unit for requests that need only that, and toString renders it
 * as JSON via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryUnitIdParams {
  @SerializedName("id_unit")
  long unitId;

  public QueryUnitIdParams(long unitId) {
    this.unitId = unitId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryUnitIdParams.class);
  }
}
