/*
 * Chat screen contract that adds only a progress toggle to the base View callbacks.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface ChatView extends View {
    void showProgress(boolean show);
}
