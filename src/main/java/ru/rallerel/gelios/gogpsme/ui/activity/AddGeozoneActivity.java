/*
 * Screen for creating a circular geozone in two steps. First the user pans the map under a fixed
 * centre marker and accepts it; that centre becomes a Point and is shown as a zero-radius preview
 * zone. Then a parameter fragment opens, and its radius changes resize the preview live. On
 * confirm, a Geozone is built from the stored centre, name and radius and passed to the presenter.
 * When addZoneCompleted arrives, the new id goes back to the caller as RESULT_OK. The presenter
 * survives configuration changes as the non-configuration instance, and the centre point survives
 * them through the saved-state bundle.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.List;

import org.osmdroid.api.IGeoPoint;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Location;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Point;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.MapViewA;
import ru.rallerel.gelios.gogpsme.ui.fragment.MapViewFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.ZoneParameterFragment;

public class AddGeozoneActivity extends BaseAppCompatActivity implements MapViewA, MapViewFragment.OnMarkerClickedListener,
        ZoneParameterFragment.OnZoneParamsListener {

    /**
     * The same tag is used when the parameter fragment is added and when it is looked up again
     * after recreation.
     */
    private static final String paramWindowTag = "params";
    private static final String CENTER_POINT_KEY = "center";

    MapViewFragment mapFragment;
    ZoneParameterFragment paramWindow;
    MapPresenter mPresenter;

    private Toolbar toolbar;

    private ViewGroup buttonContainer;
    private View acceptButton;
    private View cancelButton;
    private ViewGroup centerMarkerView;
    private ViewGroup progressView;
    /**
     * Null until the user accepts a centre; non-null means the placement step is done, and
     * onConfirmParameter relies on it.
     */
    Point centerPoint = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_geozone);

        // Reuses the presenter returned by onRetainCustomNonConfigurationInstance, so work such as
        // a pending addNewZone survives rotation; a new presenter is created only on a fresh
        // start.
        mPresenter = (MapPresenter) getLastCustomNonConfigurationInstance();
        if (mPresenter == null)
            mPresenter = new MapPresenterImpl(getApplicationContext());

        if (savedInstanceState != null) {
            // Restores the centre saved through putParcelable in onSaveInstanceState; it may be
            // null if no centre was accepted.
            centerPoint = (Point) savedInstanceState.get(CENTER_POINT_KEY);
        }

        // After recreation the fragment manager restores the parameter fragment itself; finding it
        // by tag reconnects the field so showZoneGroups and showUnits reach it again.
        paramWindow = (ZoneParameterFragment) getSupportFragmentManager().findFragmentByTag(paramWindowTag);

        // findView must run before init, because init uses the views and the map fragment it looks
        // up.
        findView();
        init();
    }

    private void findView() {
        toolbar = findViewById(R.id.toolbar);
        buttonContainer = findViewById(R.id.button_container);
        acceptButton = findViewById(R.id.accept_button);
        cancelButton = findViewById(R.id.cancel_button);
        centerMarkerView = findViewById(R.id.center_marker);
        progressView = findViewById(R.id.progress_bar);
        //инициализация фрагмента карты
        mapFragment = (MapViewFragment) getSupportFragmentManager().findFragmentById(R.id.child_fragment);
    }

    private void init() {
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.set_zone_center_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        // With a restored centre, the placement controls stay hidden and the preview zone is
        // redrawn, since the parameter window is already back.
        if (centerPoint != null) {
            buttonContainer.setVisibility(View.GONE);
            centerMarkerView.setVisibility(View.GONE);
            // Preview zone with id 0 and an empty name; radius 0 until onParameterChanged supplies
            // one.
            Geozone geozone = new Geozone(0L, "", 1);
            geozone.setRadius(0.0f);
            RealmList<Point> pointRealmList = new RealmList<>(centerPoint);
            geozone.setPoints(pointRealmList);
            mapFragment.showNewGeoZone(geozone);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accepted centre is whatever map point sits under the fixed centre marker at
                // tap time; altitude is set to 0.
                IGeoPoint centerMapPoint = mapFragment.getCenterPoint();
                centerPoint = new Point(centerMapPoint.getLatitude(),centerMapPoint.getLongitude(),0.0);

                Geozone geozone = new Geozone(0L, "", 1);
                geozone.setRadius(0.0f);
                RealmList<Point> pointRealmList = new RealmList<>(centerPoint);
                geozone.setPoints(pointRealmList);
                mapFragment.showNewGeoZone(geozone);

                // Hides the placement controls so the centre cannot be accepted twice while
                // parameters are edited.
                buttonContainer.setVisibility(View.GONE);
                centerMarkerView.setVisibility(View.GONE);
                showParamWindow();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view is attached before data is requested, so presenter callbacks can reach this
        // activity.
        mPresenter.onViewAttached(this);

        RealmResults<Unit> allUnits = mPresenter.getUnits();
        mapFragment.showUnits(allUnits);
        // Each listener added here is removed in onStop, keeping registrations balanced across
        // start/stop cycles.
        mapFragment.addUnitsListener();

        RealmResults<Geozone> allZones = mPresenter.getGeoZone();
        mapFragment.showGeoZones(allZones);
        mapFragment.addZonesListener();


        RealmResults<Location> allLocations = mPresenter.getLocation();
        mapFragment.showLocation(allLocations);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the view and drops the listeners registered in onStart.
        mPresenter.onViewDetached();
        mapFragment.removeUnitsListener();
        mapFragment.removeZonesListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showParamWindow() {

        // A new fragment replaces the popup container; disallowAddToBackStack means Back leaves
        // the activity instead of just closing the window.
        paramWindow = new ZoneParameterFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .disallowAddToBackStack()
                .replace(R.id.popup_fragment,
                        paramWindow,
                        paramWindowTag
                ).commit();
    }

    @Override
    public void onParameterChanged(String name, float radius, long groupId) {
        // Only the preview radius is updated; name and group matter only on confirm.
        mapFragment.setNewZoneRadius(radius);
    }

    @Override
    public void onConfirmParameter(String name, float radius, long groupId, long imei) {

        // Builds the real zone from the centre accepted earlier; centerPoint must already be set
        // by the accept button or by restored state.
        Geozone geozone = new Geozone(0L, name, 1);
        geozone.setRadius(radius);
        RealmList<Point> pointRealmList = new RealmList<>(centerPoint);
        geozone.setPoints(pointRealmList);

        mPresenter.addNewZone(geozone, groupId, name, imei);
    }

    @Override
    public void addZoneCompleted(String newZoneId) {
        // The caller reads the new zone id from the "newId" extra.
        Intent intent = new Intent();
        intent.putExtra("newId", newZoneId);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    public void loadZoneGroupList() {
        mPresenter.getZoneGroupList();
    }

    @Override
    public void loadUnitList() {
        mPresenter.getUnits();
    }

    @Override
    public void showZoneGroups(List<GroupOfZone> groupList) {
        // Presenter callbacks can arrive before the parameter window exists, so they are dropped
        // until it does.
        if (paramWindow != null)
            paramWindow.setGroupsList(groupList);
    }

    @Override
    public void showUnits(List<Unit> unitList) {
        if (paramWindow != null)
            paramWindow.setUnitList(unitList);
    }

    /**
     * This screen does not react to unit clicks or focus requests, so these MapViewA and
     * marker-listener methods are empty.
     */
    @Override
    public void onMarkerClicked(Unit unit) {
    }

    @Override
    public void onZoomClicked() {
    }

    @Override
    public boolean isInfoWindowVisible() {
        return false;
    }

    @Override
    public void focusLocation() {
    }

    @Override
    public void focusUnits(List<Unit> unitList, boolean focusOnUnits) {
    }

    @Override
    public void focusZone(List<Geozone> zone) {

    }

    @Override
    public void focusOnArea(final double startLat, final double startLon, final double endLat, final double endLon) {
    }

    @Override
    public void showTrack(MapPresenter.TrackSummary trackSummary) {
        mapFragment.showTrack(trackSummary);
    }

    @Override
    public void showProgress(final boolean isActive) {
        progressView.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the centre, possibly null, so a recreated activity resumes at the right step.
        outState.putParcelable(CENTER_POINT_KEY, centerPoint);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar close icon behaves like Back; the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed back through getLastCustomNonConfigurationInstance in the next onCreate.
        return mPresenter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A presenter kept for the recreated activity stays open.
        if (!isChangingConfigurations()) mPresenter.onStop();
    }
}
