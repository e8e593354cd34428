/*
 * Unit details screen contract with a progress toggle and a deletion callback.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface UnitDetailsView extends View {
    void showProgress(boolean show);

    void unitDeleted();
}
