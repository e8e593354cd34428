/*
 * Screen contract for adding a unit: a progress toggle and a completion callback.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface AddNewUnitView extends View {
    void showProgress(boolean show);

    void addUnitCompleted();
}
