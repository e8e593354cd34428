package ru.rallerel.gelios.gogpsme.mvp.presenter;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

public interface UnitDetailsPresenter extends Presenter {
    /**
     * The stored unit itself (live), or null if it is not stored.
     */
    Unit onGetUnitInfo(long unitId);

    void onUpdateUnitInfo(long unitId);

    void onSendFindCmd(long unitId, String hvId);

    void onSendOverhearCmd(long unitId, String hvId);

    void onSendMeasurementCmd(long unitId, String hvId);

    void onSendHRStart(long unitId, String hvId);

    /**
     * @param likes the resulting likes total, not the change
     */
    void onSendEncourageCmd(long unitId, String hvId, int likes);
}
