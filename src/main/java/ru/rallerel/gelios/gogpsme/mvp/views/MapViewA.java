/*
 * Map screen contract that takes plain lists instead of Realm results. It covers progress, showing
 * and focusing units, the current location, zones or a latitude/longitude box, drawing a track,
 * listing zone groups, and reporting the id of a newly added zone.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import java.util.List;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenter;

public interface MapViewA extends View {
    void showProgress(boolean show);

    void showUnits(List<Unit> units);

    /**
     * followFirst is passed as a flag alongside the units to focus on.
     */
    void focusUnits(List<Unit> units, boolean followFirst);

    void focusLocation();

    void focusZone(List<Geozone> geozoneList);

    void focusOnArea(double minLat, double minLon, double maxLat, double maxLon);

    void showTrack(MapPresenter.TrackSummary track);

    void showZoneGroups(List<GroupOfZone> groups);

    void addZoneCompleted(String zoneId);

}
