/*
 * Contract for refreshing the profile and changing the password.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

public interface ProfilePresenter extends Presenter {

    void onGetUserInfo();

    void changePassword(String oldPass, String newPass);
}
