/*
 * Notifications screen contract with a progress toggle and a list to display.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import java.util.List;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;

public interface NotificationsView extends View {
    void showProgress(boolean show);

    void showNotifications(List<Notification> notifications);
}
