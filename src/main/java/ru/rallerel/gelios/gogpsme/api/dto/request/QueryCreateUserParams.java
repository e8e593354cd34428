/*
 * Gathers the fields for creating a user account: login, password, email, phone, language, time
 * zone and photo, plus two fields with fixed starting values. The shorter constructors chain into
 * the six-argument one, passing null for the language and time zone they lack, and toString
 * serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

//    login
//    email
//    pass
//    phone
//    is_admin
//    language
//    photo
//    userNotification

public class QueryCreateUserParams {
  @SerializedName("photo")
  String photo;
  @SerializedName("time_zone")
  String timeZone;
  @SerializedName("is_admin")
  int isAdmin = 1;
  @SerializedName("userNotification")
  String sendNotificationOnEmail = "e-mail";
  @SerializedName("login")
  String login;
  @SerializedName("pass")
  String password;
  @SerializedName("email")
  String email;
  @SerializedName("phone")
  String phone;
  @SerializedName("language")
  String language;

  public QueryCreateUserParams(String username, String password, String email, String phone, String lang, String timeZone) {
    this.login = username;
    this.password = password;
    this.email = email;
    this.phone = phone;
    this.language = lang;
    this.timeZone = timeZone;
  }

  public QueryCreateUserParams(String username, String password, String email, String phone) {
    this(username, password, email, phone, null);
  }

  public QueryCreateUserParams(String username, String password, String email, String phone, String lang) {
    this(username, password, email, phone, lang, null);
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryCreateUserParams.class);
  }
}
