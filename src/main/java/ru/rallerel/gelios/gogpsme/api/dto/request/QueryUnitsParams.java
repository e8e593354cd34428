/*
 * Selects units by the id of their group, sent as id_group, and toString renders the JSON via
 * ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryUnitsParams {
  @SerializedName("id_group")
  long groupId;

  public QueryUnitsParams(long groupId) {
    this.groupId = groupId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryUnitsParams.class);
  }
}
