/*
 * Contract for loading notifications between two times.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

public interface NotificationsPresenter extends Presenter {

    void onGetNotifications(long dateFrom, long dateTo);
}
