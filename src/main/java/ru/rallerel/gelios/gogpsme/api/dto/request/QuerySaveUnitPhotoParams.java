/*
 * Uploads a photo for a unit as text content under photo_content, and toString serializes it with
 * ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QuerySaveUnitPhotoParams {
  @SerializedName("extension")
  String extension = "jpg";
  @SerializedName("id_unit")
  long unitId;
  @SerializedName("photo_content")
  String content64;

  public QuerySaveUnitPhotoParams(long unitId, String content64) {
    this.unitId = unitId;
    this.content64 = content64;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QuerySaveUnitPhotoParams.class);
  }
}
