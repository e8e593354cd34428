/*
 * Wraps one string sent under the lastMsgParams key, passed through unchanged, and toString
 * renders it as JSON via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QuerySendLastMsgParams {
  @SerializedName("lastMsgParams")
  String params;

  public QuerySendLastMsgParams(String params) {
    this.params = params;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QuerySendLastMsgParams.class);
  }
}
