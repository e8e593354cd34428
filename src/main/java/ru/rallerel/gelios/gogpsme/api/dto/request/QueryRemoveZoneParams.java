/*
 * Names a geozone to remove by its id and serializes it through ApiModule's Gson in toString; the
 * id is boxed and stored as given, including null.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryRemoveZoneParams {
  @SerializedName("id_geozone")
  Long zoneId;

  public QueryRemoveZoneParams(Long zoneId) {
    this.zoneId = zoneId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryRemoveZoneParams.class);
  }
}
