/*
 * Holds the values for registering a device push token under a user login: the token, the login,
 * an app name and an OS string. The two-argument constructor fills the app and OS with fixed
 * values, and toString renders the object as JSON using the Gson instance kept by ApiModule.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//    token	String	device token
//    login	String	логин пользователя
//    app	String	gogps
//    os	enum	android/ios

public class QueryAddTokenParams {
  @SerializedName("token")
  private String token;
  @SerializedName("login")
  private String login;
  @SerializedName("app")
  private String appName;
  @SerializedName("os")
  private String os;

  public QueryAddTokenParams(String deviceToken, String login) {
    this(deviceToken, login, "gogps", "android", "push_sound");
  }

  public QueryAddTokenParams(String token, String login,  String appName, String os, String pushSound){
    this.token = token;
    this.login = login;
    this.appName = appName;
    this.os = os;

  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryAddTokenParams.class);
  }
}
