/*
 * Wraps a new password as the single new_pass field, and toString gives its JSON form through
 * ApiModule's shared Gson instance.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryChangePassParams {
  @SerializedName("new_pass")
  String value;

  public QueryChangePassParams(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryChangePassParams.class);
  }
}
