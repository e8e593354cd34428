/*
 * Request body for a notifications query; toString renders it through the shared ApiModule Gson,
 * e.g. from 1000 and to 2000 give {"from":1000,"to":2000}.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

/**
 * Time range of the notification events, in Unix seconds.
 */
public class QueryNotificationsParams {
  @SerializedName("from")
  long from;
  @SerializedName("to")
  long to;

  public QueryNotificationsParams(long from, long to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryNotificationsParams.class);
  }
}
