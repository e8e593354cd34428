/*
 * Screen contract for driver quality that adds only a progress toggle to View.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface DriverQualityView extends View {
    void showProgress(boolean show);
}
