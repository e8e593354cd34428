/*
 * Queries geozone groups, optionally for one group id; toString serializes via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//    without_group	1\0
//    with_geozones	1\0
//    id_group
public class QueryZoneGroupsParams {
  @SerializedName("without_group")
  int withoutGroup = 0;
  @SerializedName("with_geozones")
  int withZone = 0;
  @SerializedName("id_group")
  Long groupId;

  public QueryZoneGroupsParams () {}

  public QueryZoneGroupsParams(Long groupId) {
    this.groupId = groupId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryZoneGroupsParams.class);
  }
}
