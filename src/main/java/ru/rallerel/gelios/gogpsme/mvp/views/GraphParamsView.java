/*
 * Screen contract for graph parameters that adds only a progress toggle.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface GraphParamsView extends View {
    void showProgress(boolean show);
}
