/*
 * Screen contract for driver quality parameters that adds only a progress toggle.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface DriverQualityParamsView extends View {
    void showProgress(boolean show);
}
