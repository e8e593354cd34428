/*
 * Contract for a unit's settings screen: loading, renaming, restarting, powering off, deleting and
 * saving a unit, detecting unsaved changes, and handling a saved photo.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

public interface UnitSettingsPresenter extends Presenter {
    void onUpdateUnitInfo(long unitId);

    Unit onGetUnitInfo(long unitId);

    void onRenameUnit(long unitId, String name);

    void onRestartUnit(long unitId);

    void onPowerOffUnit(long unitId);

    void onDeleteUnit(long unitId);

    void saveUnitSettings(long unitId, Unit unit);

    boolean saveUnitInProgress();

    boolean isParamsChanged(long unitId, Unit newUnit);

    void onUnitPhotoSaved(String photoFileName);
}
