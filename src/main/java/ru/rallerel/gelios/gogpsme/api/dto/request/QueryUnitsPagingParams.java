/*
 * Holds a page number and page size for listing units, passed as given with no range checks, and
 * toString renders the JSON via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryUnitsPagingParams {
  @SerializedName("page")
  long page;
  @SerializedName("per_page")
  long perPage;

  public QueryUnitsPagingParams(long page, long perPage) {
    this.page = page;
    this.perPage = perPage;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryUnitsPagingParams.class);
  }
}
