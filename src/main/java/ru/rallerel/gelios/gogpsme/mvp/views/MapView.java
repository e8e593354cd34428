/*
 * Map screen contract fed with Realm query results. It shows units and geozones from RealmResults,
 * can clear the units, and draws a track built by MapPresenter.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import io.realm.RealmResults;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenter;

public interface MapView extends View {
    void showUnits(RealmResults<Unit> units);
    void removeUnits();
    void showTrack(MapPresenter.TrackSummary track);
    void showGeoZones(RealmResults<Geozone> geozones);
}
