/*
 * Shows one unit's track for a time window in a child map fragment, with total distance and
 * duration in a header. The arguments written by buildFragment are read each time the view is
 * created, and a track load is started through the presenter, which answers through showTrack,
 * showProgress and showError. Between onStart and onStop this view is attached to the presenter
 * and the map shows geozones with a zone listener; onDestroy stops the presenter. Most of the
 * other map-view callbacks do nothing here.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.realm.RealmResults;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.MapViewA;
import ru.rallerel.gelios.utils.Utils;

public class MapTrackFragment extends Fragment implements MapViewA,
        MapViewFragment.OnMarkerClickedListener {
    private Logger logger = LoggerFactory.getLogger(MapTrackFragment.class);

    /**
     * Bundle keys written by buildFragment and read back in onCreateView.
     */
    public static final String UNIT_ID_KEY = "id";
    public static final String TRACK_FROM_KEY = "from";
    public static final String TRACK_TO_KEY = "to";

    private View closeButton;
    private TextView titleDistanceTextView;
    private TextView titleTimeTextView;
    private View progressView;

    /**
     * Stays -1, with both times at 0, until onCreateView reads the arguments.
     */
    private long mId = -1;
    private long mTimeFrom = 0;
    private long mTimeTo = 0;
    MapViewFragment mapFragment;
    MapPresenter mPresenter;

    /**
     * Puts the unit id and both time bounds in the arguments, so they survive re-creation; the
     * time values reach presenter.loadTrack unchanged.
     */
    public static MapTrackFragment buildFragment(
            long unitId, long timeFrom, long timeTo) {
        MapTrackFragment fragment = new MapTrackFragment();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID_KEY, unitId);
        args.putLong(TRACK_FROM_KEY, timeFrom);
        args.putLong(TRACK_TO_KEY, timeTo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate, and with it the
        // presenter, is not rerun, while onCreateView is.
        setRetainInstance(true);
        mPresenter = new MapPresenterImpl(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track, container, false);

        // Requires arguments set by buildFragment; getArguments() is not null-checked.
        mId = getArguments().getLong(UNIT_ID_KEY);
        mTimeFrom = getArguments().getLong(TRACK_FROM_KEY);
        mTimeTo = getArguments().getLong(TRACK_TO_KEY);

        // Every view creation, including the one after a rotation, starts a new load with the
        // stored arguments.
        mPresenter.loadTrack(mId, mTimeFrom, mTimeTo);

        findViews(view);
        init();

        return view;
    }

    private void findViews(View view) {
        // The track layout's header container is not used by this screen.
        view.findViewById(R.id.header_container).setVisibility(View.GONE);
        titleDistanceTextView = view.findViewById(R.id.title_track_distance);
        titleTimeTextView = view.findViewById(R.id.title_track_time);
        closeButton = view.findViewById(R.id.close_window_button);
        progressView = view.findViewById(R.id.progress_bar);
        // The map is a child fragment declared in the layout; onStart, onStop and showTrack use it
        // without a null check.
        mapFragment = (MapViewFragment) getChildFragmentManager().findFragmentById(R.id.child_fragment);
    }

    private void init() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes this fragment through the parent fragment's child manager, so it
                // must be hosted inside a fragment; the removal is not added to the back stack.
                getParentFragment()
                        .getChildFragmentManager()
                        .beginTransaction()
                        .disallowAddToBackStack()
                        .remove(MapTrackFragment.this)
                        .commit();
            }
        });
        // Until a track arrives, the header reads zero, e.g. "%.2f" of 0f gives "0.00" before the
        // km unit.
        titleDistanceTextView.setText(String.format("%s: %.2f %s", getResources().getString(R.string.title_track_distance), (float) 0, getString(R.string.km)));
        titleTimeTextView.setText(String.format("%s: %s", getResources().getString(R.string.title_track_time), "0"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching here and detaching in onStop limits presenter callbacks to the started state.
        mPresenter.onViewAttached(this);
        mPresenter.getUnits();
        // The map's zone listener is added here and removed in onStop, so the two calls stay
        // paired.
        RealmResults<Geozone> geoZones = mPresenter.getGeoZone();
        mapFragment.showGeoZones(geoZones);
        mapFragment.addZonesListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.onViewDetached();
        mapFragment.removeZonesListener();
    }

    @Override
    public void focusLocation() {
    }

    @Override
    public void focusOnArea(double southWestLat, double southWestLng,
                            double northEastLat, double northEastLng) {
    }

    @Override
    public void showTrack(MapPresenter.TrackSummary track) {
        // Null and empty-point tracks only show a toast; the header keeps its earlier values and
        // the map is not changed.
        if (track == null) {
            showError(getString(R.string.unknown_error));
        } else if (track.getPoints().size() == 0) {
            showError(getString(R.string.no_track_data));
        } else {
            // Distance is shown with two decimals, e.g. 12.345 km becomes "12.35".
            titleDistanceTextView.setText(
                    String.format("%s: %.2f %s",
                            getResources().getString(R.string.title_track_distance),
                            track.getTotalDistanceKm(),
                            getString(R.string.km)));
            // total time is in seconds, the formatter expects milliseconds
            titleTimeTextView.setText(String.format("%s: %s",
                    getResources().getString(R.string.title_track_time),
                    Utils.timeDiffFormat(getContext(), track.getTotalTime() * 1000L)));

            // The map draws the track only after both header lines have been updated.
            mapFragment.showTrack(track);
        }
    }

    @Override
    public void showProgress(boolean on) {
        progressView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showUnits(List<Unit> units) {
    }

    /**
     * GeliosException errors are turned into text from their code by Utils.errorMessage; any other
     * throwable shows its own message.
     */
    @Override
    public void showError(Throwable throwable) {
        if (throwable instanceof GeliosException) {
            showError(((GeliosException) throwable).getErrorCode(), throwable.getMessage());
        } else {
            showError(throwable.getMessage());
        }
    }

    public void showError(int code, String errorMessage) {
        showError(Utils.errorMessage(getContext(), code, errorMessage));
    }

    @Override
    public void showError(String errorMessage) {
        // Every error path ends in this long toast.
        Toast.makeText(getContext(),
                errorMessage,
                Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void showZoneGroups(List<GroupOfZone> groupOfZone) {

    }

    @Override
    public void focusUnits(List<Unit> units, boolean smoothMode) {

    }

    @Override
    public void focusZone(List<Geozone> geoZones) {

    }

    @Override
    public void addZoneCompleted(String zoneId) {

    }

    @Override
    public void onDestroy() {
        // A retained fragment is not destroyed on configuration changes, so the presenter is
        // stopped only when the fragment really goes away.
        if (mPresenter != null) mPresenter.onStop();
        super.onDestroy();
    }

    @Override
    public void onMarkerClicked(Unit unit) {
    }

    @Override
    public boolean isInfoWindowVisible() {
        // Always reports no info window.
        return false;
    }

    @Override
    public void showCommandInQuery() {
    }

    @Override
    public void onZoomClicked(){
    }
}
