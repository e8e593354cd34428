package ru.rallerel.gelios.gogpsme.mvp.presenter;

public interface SelectUnitsAndZonePresenter extends Presenter {
    /**
     * Live list of non-stub units whose name contains the filter, ignoring case, sorted by name.
     */
    void onGetUnits(String filter);

    /**
     * Reloads the zone groups and then the zones from the server.
     */
    void onUpdateZones();

    /**
     * Live list of non-stub zones that belong to no zone group and whose name contains the filter.
     */
    void onGetZonesWithoutGroup(String filter);

    void deleteGeoZone(long zoneId);
}
