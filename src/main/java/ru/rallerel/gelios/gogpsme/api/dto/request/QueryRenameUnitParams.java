/*
 * Request body that renames a unit. For example, unitId 5 and name "Car" give
 * {"id_unit":5,"name":"Car"}.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//        id_unit	id трекера
//        name	новое имя
public class QueryRenameUnitParams {
  @SerializedName("id_unit")
  long unitId;
  @SerializedName("name")
  String name;

  public QueryRenameUnitParams(long unitId, String name) {
    this.unitId = unitId;
    this.name = name;
  }

  @Override
  public String toString() {
    // With Gson's default settings a null name is left out of the JSON.
    return ApiModule.getInstance().getGson().toJson(this, QueryRenameUnitParams.class);
  }
}
