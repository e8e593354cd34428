/*
 * Base contract that every screen interface here extends: an error given as text or as a
 * Throwable, and a no-argument showCommandInQuery callback.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface View {
    void showError(String error);
    void showError(final Throwable e);
    void showCommandInQuery();
}
