/*
 * Unit settings screen contract: progress, unit data with its driver string, deletion and
 * completion.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

public interface UnitSettingView extends View {
    void showProgress(boolean show);

    void showData(Unit unit, String driver);

    void unitDeleted();

    void completed();
}
