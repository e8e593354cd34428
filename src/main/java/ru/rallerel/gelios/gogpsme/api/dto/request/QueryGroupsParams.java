/*
 * Queries unit groups, either by a list of group ids or with a flag asking for ids only; toString
 * serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryGroupsParams {
  @SerializedName("units_groups_ids")
  List<Long> groupId;
  /**
   * Starts at 1, and neither constructor changes it.
   */
  @SerializedName("without_group")
  int withoutGroup = 1;
  @SerializedName("only_ids")
  int onlyIds = 0;

  public QueryGroupsParams(List<Long> groupId) {
    this.groupId = groupId;
  }

  public QueryGroupsParams(boolean onlyGroupId) {
    this.onlyIds = onlyGroupId?1:0;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryGroupsParams.class);
  }
}
