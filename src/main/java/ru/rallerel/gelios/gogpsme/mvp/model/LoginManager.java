/*
 * Supplies stored login credentials, session settings and authorisation state.
 */
package ru.rallerel.gelios.gogpsme.mvp.model;

public interface LoginManager {
    String getLogin();
    String getPassword();
    String getDns();
    String getLanguage();
    String getTimeZone();

    Boolean isAuthorised();
}
