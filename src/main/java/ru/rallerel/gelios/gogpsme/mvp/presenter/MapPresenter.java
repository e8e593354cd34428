/*
 * Defines the map screen's presenter: Realm-backed queries for units, locations and geozones,
 * geozone editing, view attach and detach, and track loading. TrackSummary carries a loaded
 * track's total distance, total time, stops and points. Its fields start as zero and empty lists,
 * and either the full constructor or the setters replace them.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.LatLon;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Location;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.views.MapViewA;
import ru.rallerel.gelios.gogpsme.utils.MeasureConverter;
import ru.rallerel.gelios.gogpsme.utils.StopsHelper;

public interface MapPresenter extends Presenter {
    class TrackSummary {
        /**
         * Read as metres, because getTotalDistanceKm divides it by 1000.
         */
        double totalDistance = 0.0;
        long totalTime = 0;
        /**
         * The setters store whatever list they are given, null included, so the getters can return
         * null after setStopsList(null) or setPoints(null).
         */
        List<StopsHelper.Stop> stopsList = new ArrayList<>();

        public List<Message> getPoints() {
            return points;
        }

        List<Message> points = new ArrayList<>();

        public TrackSummary() {

        }
        public TrackSummary(double totalDistance, long totalTime, List<StopsHelper.Stop> stopsList, List<Message> points) {
            this.totalDistance = totalDistance;
            this.totalTime = totalTime;
            this.stopsList = stopsList;
            this.points = points;
        }
        public double getTotalDistance() {
            return totalDistance;
        }

        public double getTotalDistanceKm() {
            // For example, 12500.0 gives 12.5.
            return totalDistance/1000.0;
        }
        public double getTotalDistanceMiles() {
            // Narrows to float before dividing, so the kilometre value passed to the converter has
            // float precision; 5000 metres passes 5.0.
            return MeasureConverter.kmToMiles((float) totalDistance / 1000);
        }

        public long getTotalTime() {
            return totalTime;
        }

        public List<StopsHelper.Stop> getStopsList() {
            return stopsList;
        }
        public void setTotalDistance(double distance) {

            this.totalDistance = distance;
        }

        public void setTotalTime(long time) {
            this.totalTime = time;
        }

        public void setStopsList(List<StopsHelper.Stop> stops) {
            this.stopsList = stops;
        }

        public void setPoints(List<Message> listPoints) {
            this.points = listPoints;
        }
    }


    RealmResults<Unit> getUnits();

    RealmResults<LatLon> getLocation1();

    void getZoneGroupList();

    RealmResults<Location> getLocation();

    RealmResults<Geozone> getGeoZone();

    void addNewZone(Geozone geozone, long groupId, String name, long unitId);

    void clearFollowingList();

    void updateZoneGroupList();

    void onViewAttached(MapViewA mMapView);

    void onViewDetached();

    void sendWakeUpUnitCommand();

    void loadTrack(long unitId, long dateFrom, long dateTo);
}
