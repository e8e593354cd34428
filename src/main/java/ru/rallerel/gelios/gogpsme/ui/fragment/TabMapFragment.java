/*
 * Map tab that keeps a MapFragment child in content_frame under tag "cf" and, while a track is
 * shown, a MapTrackFragment child in sliding_frame under tag "sf". The left toolbar button starts
 * zone selection for a result and writes the chosen zone id into the host activity's intent. The
 * right button toggles the TrackControl bar, showing today's track when it opens and removing the
 * track when it closes. Each period button turns a calendar range into Unix seconds and passes it
 * to showTrack, together with the unit id read from the activity's intent. EventBus registration
 * spans onStart to onStop, and the map child is added in onResume and removed in onPause.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SelectZoneActivity;
import ru.rallerel.gelios.gogpsme.ui.custom_view.TrackControl;
import ru.rallerel.gelios.gogpsme.ui.events.DeleteUnitEvent;
import ru.rallerel.gelios.gogpsme.ui.events.FocusOnItemEvent;
import ru.rallerel.gelios.gogpsme.ui.events.UpdateMapUnitAndZoneEvent;

/**
 * Implements the interval listener so the More dialog can report a chosen date range back to this
 * fragment.
 */
public class TabMapFragment extends BaseFragment implements TabFragment, DateTimeIntervalDialogFragment.OnDateTimeIntervalListener {

    /**
     * Map child, found by tag "cf" or created in onResume; tabSelected and tabReSelected
     * dereference it, so they rely on onResume having run.
     */
    private MapFragment mContentLayoutFragment;

    /**
     * Last track child, set from the "sf" lookup in onResume and by showTrack; closeFullInfo looks
     * the child up by tag rather than using this field.
     */
    private Fragment mSlidingFragment;

    private Logger logger = LoggerFactory.getLogger(TabMapFragment.class);

    private View mLeftToolBarButton;

    private ImageView mRightToolBarButton;

    private TrackControl trackControl;

    /**
     * Mirrors whether the TrackControl bar is shown; the right button's handler reads it to choose
     * which way to toggle.
     */
    private boolean trackControlShown = false;

    /**
     * Request code matched in onActivityResult to pick out the zone selection result.
     */
    private static final int CHANGE_GEOZONE_ACTIVITY = 99;

    String titleString;

    TextView toolbarTitle;

    /**
     * Latest More dialog, kept so onStop can detach its listener and dismiss it.
     */
    DateTimeIntervalDialogFragment dialog;


    public TabMapFragment() {
        setTitleResourceId(R.string.tab_map_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects any host other than MainActivity at attach time, before any view is built.
        if (!(getActivity() instanceof MainActivity))
            throw new ClassCastException("Parent activity mast be MainActivity (openDrawer() should implemented)");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so onCreateView runs again on the
        // same object and findViews and init rebind every view field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_map, container, false);
        findViews(view);
        init();

        return view;
    }

    private void findViews(View view) {
        titleString = getContext().getString(R.string.tab_map_title);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        mLeftToolBarButton = view.findViewById(R.id.toolbar_left_button);
        mRightToolBarButton = view.findViewById(R.id.toolbar_right_button);
        trackControl = view.findViewById(R.id.track_control);
    }

    private void init() {
        toolbarTitle.setText(titleString);
        // A freshly inflated view starts with the flag off, so the first tap on the right button
        // takes the show branch.
        trackControlShown = false;
        mLeftToolBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGeozoneActivity();
            }
        });
        mRightToolBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide branch: hides the bar, sets the button image to level 0 and removes any
                // track child; the show branch sets level 1, clears the period selection and loads
                // today's track.
                if(trackControlShown){
                    trackControl.setVisibility(View.GONE);
                    mRightToolBarButton.setImageLevel(0);
                    closeFullInfo();
                } else {
                    trackControl.setVisibility(View.VISIBLE);
                    mRightToolBarButton.setImageLevel(1);
                    trackControl.resetSelection();
                    showTodayTrack();
                }
                // Flipped only after the branch runs, so the branch always sees the state from
                // before the tap.
                trackControlShown = !trackControlShown;
            }
        });
        trackControl.setOnTrackControlListener(new TrackControl.OnTrackControlListener() {
            @Override
            public void onTodayClicked(View view) {
                Log.w("MapActivity","onTodayClicked");
                Calendar calendar = Calendar.getInstance();
                // The range runs from local midnight to now, both in Unix seconds; at 14:30 it
                // covers today 00:00 up to today 14:30.
                long to = calendar.getTimeInMillis()/1000;
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long from = calendar.getTimeInMillis()/1000;
                long unitId = getSelectedUnitId();
                showTrack(unitId, from, to);
            }
            @Override
            public void onYesterdayClicked(View view) {
                Log.w("MapActivity","onYesterdayClicked");
                Calendar calendar = Calendar.getInstance();
                // Steps back a day, truncates to midnight for the start, then adds a day for the
                // end: at 14:30 on day D the range is D−1 00:00 to D 00:00.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long from = calendar.getTimeInMillis()/1000;
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                long to = calendar.getTimeInMillis()/1000;
                long unitId = getSelectedUnitId();
                showTrack(unitId, from, to);
            }
            @Override
            public void onWeekClicked(View view) {
                Log.w("MapActivity","onWeekClicked");
                Calendar calendar = Calendar.getInstance();
                long to = calendar.getTimeInMillis()/1000;
                // A rolling range not aligned to midnight: at 14:30 it starts seven days earlier
                // at 14:30.
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                long from = calendar.getTimeInMillis()/1000;
                long unitId = getSelectedUnitId();
                showTrack(unitId, from, to);
            }
            @Override
            public void onMoreClicked(View view) {
                Log.w("MapActivity","onMoreClicked");
                // A new dialog on each tap; the listener is set right after show, and onStop later
                // detaches it from the stored dialog.
                dialog = new DateTimeIntervalDialogFragment();
                dialog.show(getFragmentManager(), "date_time_interval_dialog");
                dialog.setOnDateSetListener(TabMapFragment.this);
            }
        });
    }

    /**
     * Same range as the Today button, local midnight up to now in seconds, used when the bar is
     * opened.
     */
    private void showTodayTrack() {
        Log.w("MapActivity","onTodayClicked");
        Calendar calendar = Calendar.getInstance();
        long to = calendar.getTimeInMillis()/1000;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long from = calendar.getTimeInMillis()/1000;
        long unitId = getSelectedUnitId();
        showTrack(unitId, from, to);
    }

    public void showFullInfo(long unitId, final String name) {
    }

    @Override
    public void onDateTimeInterval(Date dateFrom, Date dateTo) {
        // Dates carry milliseconds, so dividing by 1000 gives the seconds showTrack expects; the
        // unit is the one stored in the activity's intent.
        showTrack(getSelectedUnitId(), dateFrom.getTime()/1000, dateTo.getTime()/1000);
    }


    /**
     * Reads the unit id from the host activity's intent, giving -1 when none was stored; each
     * caller unboxes the result into a long.
     */
    public Long getSelectedUnitId(){
        return getActivity().getIntent().getLongExtra(MainActivity.LAST_SELECTED_UNIT, -1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore subfragments
        FragmentManager fm = getChildFragmentManager();

        mContentLayoutFragment = (MapFragment) fm.findFragmentByTag("cf");
        mSlidingFragment = fm.findFragmentByTag("sf");

        // When no "cf" child is found, a new MapFragment is created and added, so a map child is
        // present after every resume.
        if (mContentLayoutFragment == null) {
            // new fresh start
            mContentLayoutFragment = new MapFragment();

            fm.beginTransaction()
                    .replace(R.id.content_frame, mContentLayoutFragment, "cf")
                    .commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentManager fm = getChildFragmentManager();

        // Removes the map child on every pause, pairing with onResume, which adds one again when
        // the tag lookup finds none.
        if (mContentLayoutFragment != null)
            fm.beginTransaction()
                    .remove(mContentLayoutFragment)
                    .commit();
    }

    @Override
    public void onDestroyView() {
        // Detaches the anonymous listeners, which capture this retained fragment, from the views
        // being destroyed.
        mLeftToolBarButton.setOnClickListener(null);
        mRightToolBarButton.setOnClickListener(null);
        trackControl.setOnTrackControlListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so events reach this fragment only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Keeps a stopped fragment from getting interval callbacks. The field is not cleared, so a
        // later onStop dismisses the same dialog again. The activity's state is already saved by
        // now, so the dismissal allows state loss.
        if(dialog != null) {
            dialog.setOnDateSetListener(null);
            dialog.dismissAllowingStateLoss();
        }
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    public void showTrack(long unitId, long timeFrom, long timeTo) {
        // Each call builds a new track fragment for the range and replaces whatever sits in
        // sliding_frame, so at most one track child is shown.
        mSlidingFragment = MapTrackFragment.buildFragment(unitId, timeFrom, timeTo);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.sliding_frame, mSlidingFragment, "sf")
                .commit();
    }

    /**
     * Returns true when an "sf" child was found and its removal committed, false when no track was
     * shown.
     */
    public boolean closeFullInfo() {
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag("sf");
        if (f != null) {
            fm.beginTransaction()
                    .remove(f)
                    .commit();
            return true;
        }
        return false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteUnitEvent event) {
        // Posted sticky, so a deletion made while this fragment was stopped arrives on register.
        EventBus.getDefault().removeStickyEvent(event);
        // Any shown track is closed whichever unit was deleted; the map's info window is closed
        // only when it shows the deleted unit's id.
        closeFullInfo();
        if (mContentLayoutFragment != null && mContentLayoutFragment.infoWindowUnitId() == event.getId())
            mContentLayoutFragment.closeInfo();
    }

    private void startGeozoneActivity() {
        Intent intent = new Intent(getContext(), SelectZoneActivity.class);
        startActivityForResult(intent, CHANGE_GEOZONE_ACTIVITY);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        switch (reqCode) {
            case CHANGE_GEOZONE_ACTIVITY:
                if (resCode == Activity.RESULT_OK) {
                    // The selection screen returns a single zone id under "ids", read as -1 when
                    // absent.
                    long zoneId = data.getLongExtra("ids", -1);
                    if(zoneId != -1) {
                        // A chosen zone also turns on the select-all-zones preference and is
                        // stored in the host activity's intent for later reads.
                        MainPrefs.INSTANCE.setSelectAllZones(true);
                        getActivity().getIntent().putExtra(MainActivity.LAST_SELECTED_ZONE, zoneId);
                    } else {
                        // Stored as a long so later getLongExtra reads still see it; a result
                        // other than RESULT_OK leaves the stored zone as it was.
                        getActivity().getIntent().putExtra(MainActivity.LAST_SELECTED_ZONE, -1L);
                    }
                }
                break;
            default:
                // Other request codes get the default handling.
                super.onActivityResult(reqCode, resCode, data);
        }
    }

    @Override
    public void tabSelected() {
        // Like tabReSelected: focuses the map on the stored unit and sends a wake-up command
        // through the map fragment; it also asks the map to refresh its units.
        long unitId = getSelectedUnitId();
        EventBus.getDefault().post(new FocusOnItemEvent(unitId, FocusOnItemEvent.ItemType.UNIT));
        mContentLayoutFragment.sendWakeUpUnitCommand();
        EventBus.getDefault().post(new UpdateMapUnitAndZoneEvent());
    }

    @Override
    public void tabReSelected() {
        // When no unit was stored, the focus event carries -1.
        long unitId = getSelectedUnitId();
        EventBus.getDefault().post(new FocusOnItemEvent(unitId, FocusOnItemEvent.ItemType.UNIT));
        mContentLayoutFragment.sendWakeUpUnitCommand();
    }

}
