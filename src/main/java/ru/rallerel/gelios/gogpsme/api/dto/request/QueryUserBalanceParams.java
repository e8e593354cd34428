/*
 * Asks for a user's balance by user id, sent under the id_user key, and toString renders the JSON
 * via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//        id_user	id пользователя
public class QueryUserBalanceParams {
  @SerializedName("id_user")
  long unerId;

  public QueryUserBalanceParams(long unerId) {
    this.unerId = unerId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryUserBalanceParams.class);
  }
}
