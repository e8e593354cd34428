/*
 * Carries the name, hardware id and hardware type of a new unit plus a free flag, and toString
 * renders it as JSON through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryAddUnitParams {
  @SerializedName("name")
  String name;
  @SerializedName("hw_id")
  String hwId;
  @SerializedName("hw_type")
  String hwType;
  @SerializedName("is_free")
  int isFree;

  public QueryAddUnitParams(String hwId, String name, String hwType, boolean isFree) {
    this.name = name;
    this.hwId = hwId;
    this.hwType = hwType;
    // The flag is sent as the number 1 or 0, not as a JSON boolean; the three-argument constructor
    // passes true, so is_free is 1.
    this.isFree = isFree ?1:0;
  }

  public QueryAddUnitParams(String hwId, String name, String hwType) {
    this(hwId, name, hwType, true);
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryAddUnitParams.class);
  }
}
