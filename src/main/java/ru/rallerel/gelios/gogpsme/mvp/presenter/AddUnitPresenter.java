/*
 * Contract for registering a new unit and checking the free-unit limit.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

public interface AddUnitPresenter extends Presenter {
    void onAddUnit(String imei, String name, String hwType, boolean waitForActivate);
    Boolean canAddFreeUnit();
}
