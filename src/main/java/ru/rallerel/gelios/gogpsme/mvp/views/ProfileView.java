/*
 * Profile screen contract: progress, user data display and closing the screen.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;

public interface ProfileView extends View {

    void showProgress(boolean show);

    void showData(User profile);

    void close();
}
