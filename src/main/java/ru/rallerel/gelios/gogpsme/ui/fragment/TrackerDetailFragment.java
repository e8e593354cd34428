/*
 * Shows one tracker unit's details (name, photo, address, battery, last-message age and a status
 * icon), with buttons that send find and overhear commands through the presenter. The arguments
 * carry the unit id, hardware id and name. An id of -1 means there is no unit: only the fade
 * overlay is shown, and no handlers or listeners are wired. In onResume the unit is loaded from
 * the presenter and a Realm change listener is attached, so every change re-runs renderUnit; the
 * EventBus subscription for balance updates also starts there, and onPause undoes both.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;

import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitDetailsPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitDetailsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitDetailsView;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsTrackerActivity;
import ru.rallerel.gelios.gogpsme.ui.events.DeleteUnitEvent;
import ru.rallerel.gelios.gogpsme.ui.events.UserBalanceChangedEvent;
import ru.rallerel.gelios.utils.Utils;

public class TrackerDetailFragment extends BaseFragment<UnitDetailsPresenter> implements UnitDetailsView {
    private Logger logger = LoggerFactory.getLogger(TrackerDetailFragment.class);
    public static final String UNIT_ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String UNIT_HWID_KEY = "hwid";
    private ImageView childPhoto;
    private TextView title;
    private TextView locationView;
    private TextView batteryView;
    private TextView timeView;
    private View findButton;
    private ImageView statusButton;
    private View settingsButton;
    private View overhearButton;
    private ViewGroup progressView;
    private TextView balanceView;
    private View balanceContainer;
    private View batteryContainer;
    private ViewGroup fadeView;
    private AppCompatImageView clockIcon;
    /**
     * Realm-backed unit, assigned in onResume and null until then; every use is guarded by
     * isDataValid first.
     */
    private Unit mUnit = null;
    private long mId;
    private String mName;

    /**
     * Realm calls this whenever the observed unit changes. It is attached only while the fragment
     * is resumed and the unit is valid, so redraws happen only in that window.
     */
    private RealmChangeListener<RealmModel> unitChangedListener = new RealmChangeListener<RealmModel>() {
        @Override
        public void onChange(RealmModel realmModel) {
            renderUnit(((Unit) realmModel));
        }
    };

    /**
     * Builds a fragment with id -1, the marker that init and onResume treat as no unit: the
     * overlay is shown and nothing is loaded.
     */
    public static TrackerDetailFragment newInstance() {
        TrackerDetailFragment fragment = new TrackerDetailFragment();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID_KEY, -1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the id, hardware id and name into the arguments bundle so they survive fragment
     * recreation; the unit object itself is not kept.
     */
    public static TrackerDetailFragment newInstance(Unit unit) {
        TrackerDetailFragment fragment = new TrackerDetailFragment();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID_KEY, unit.getId());
        args.putString(UNIT_HWID_KEY, unit.getHvId());
        args.putString(NAME_KEY, unit.getName());
        fragment.setArguments(args);
        return fragment;
    }

    public static TrackerDetailFragment newInstance(long id, String name, String hvId) {
        TrackerDetailFragment fragment = new TrackerDetailFragment();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID_KEY, id);
        args.putString(UNIT_HWID_KEY, hvId);
        args.putString(NAME_KEY, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads straight from the arguments, so it works before the view is created; an absent key
     * gives 0 from Bundle.getLong.
     */
    public long getUnitId() {
        return getArguments().getLong(UNIT_ID_KEY);
    }

    public String getUnitHwId() {
        return getArguments().getString(UNIT_HWID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracker_details, container, false);
        // mId and mName must be set before init, which branches on mId.
        mId = getArguments().getLong(UNIT_ID_KEY);
        mName = getArguments().getString(NAME_KEY);
        findViews(view);
        init();
        // The presenter is created after init; this works because the click handlers fetch it only
        // when clicked.
        setPresenter(new UnitDetailsPresenterImpl(getContext(), this));
        return view;
    }

    private void findViews(View view) {
        title = (TextView) view.findViewById(R.id.toolbar_title);
        childPhoto = (ImageView) view.findViewById(R.id.child_photo_image_view);
        locationView = (TextView) view.findViewById(R.id.tv_location_address);
        batteryView = (TextView) view.findViewById(R.id.tv_battery_level);
        timeView = (TextView) view.findViewById(R.id.tv_last_time_msg);
        balanceView = (TextView) view.findViewById(R.id.tv_balance);
        balanceContainer = view.findViewById(R.id.tv_balance_container);
        batteryContainer = view.findViewById(R.id.tv_battery_container);
        settingsButton = view.findViewById(R.id.toolbar_right_button);
        statusButton = (ImageView) view.findViewById(R.id.toolbar_left_button);
        findButton = view.findViewById(R.id.dashboard_find_btn);
        clockIcon=(AppCompatImageView)view.findViewById(R.id.image_clock_icon);
        overhearButton = view.findViewById(R.id.dashboard_overhear_btn);
        progressView = (ViewGroup) view.findViewById(R.id.progress_bar);
        fadeView = (ViewGroup) view.findViewById(R.id.fade);
    }

    private void init() {
        // For the -1 placeholder the overlay covers the screen, and the early return leaves every
        // button without a click handler.
        if (mId == -1) {
            fadeView.setVisibility(View.VISIBLE);
            return;
        }


        title.setText(mName);

        // The click handlers read mUnit, which is assigned in onResume, not here; without a valid
        // unit they do nothing.
        settingsButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  if (!isDataValid()) return;
                                                  Intent intent = new Intent(getContext(), SettingsTrackerActivity.class);
                                                  intent.putExtra("id", mUnit.getId());
                                                  intent.putExtra("name", mUnit.getName());
                                                  startActivity(intent);
                                              }
                                          }
        );
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataValid()) return;
                getPresenter().onSendFindCmd(mUnit.getId(), mUnit.getHvId());
            }
        });
        // Unlike the other handlers, this one does not check the unit, so the status legend dialog
        // opens even before data is loaded.
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatInfoDialog();
            }
        });
        overhearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataValid()) return;
                getPresenter().onSendOverhearCmd(mUnit.getId(), mUnit.getHvId());
            }
        });
    }

    private void showStatInfoDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.content_dialog_status_info, null, false
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);

        // The listener is empty; pressing the button just dismisses the dialog.
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading, the listener and EventBus registration for the placeholder instance.
        if (mId == -1) return;
        mUnit = getPresenter().onGetUnitInfo(mId);

        // Only a managed, still-valid Realm object accepts change listeners, hence the check.
        if (isDataValid())
            mUnit.addChangeListener(unitChangedListener);

        // Asks the presenter to refresh the unit; new data reaches the screen through the change
        // listener rather than a return value.
        getPresenter().onUpdateUnitInfo(mId);
        renderUnit(mUnit);

        EventBus.getDefault().register(this);

        // The initial balance comes from the hosting activity's intent; later values arrive
        // through onMessageEvent.
        String balance = getActivity().getIntent().getStringExtra(MainActivity.USER_BALANCE);
        balanceView.setText(balance);
    }

    /**
     * Delivered on the main thread, so the view can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserBalanceChangedEvent event) {
        balanceView.setText(event.getNewValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isDataValid())
            mUnit.removeChangeListener(unitChangedListener);
        EventBus.getDefault().unregister(this);
    }

    public void renderUnit(Unit unit) {
        // The guard checks mUnit, not the passed unit, so a render before onResume or after the
        // object is deleted does nothing.
        if (!isDataValid()) return;
        mName = unit.getName();
        // Writing the fresh name back into the arguments lets a recreated fragment show the
        // current name in init.
        getArguments().putString(NAME_KEY, mName);
        try {
            title.setText(mName);
            boolean balanceRestricted = getActivity().getIntent().getBooleanExtra(MainActivity.USER_RESTRICTED, true);
            if(mUnit.isFree()||balanceRestricted){
                balanceContainer.setVisibility(View.GONE);
            }
            else{
                balanceContainer.setVisibility(View.GONE);
            }
            batteryContainer.setVisibility(mUnit.isFree()?View.GONE:View.VISIBLE);
            Integer bat = unit.getBattery();
            String batString = bat == null ? "-" : getString(R.string.dashboard_battery_template, unit.getBattery());
            Message message = unit.getLastMessage();

            String address = message.getAddress();
            String timeAgo = message.getTime() == null ? "-" : Utils.timeAgoFormat(getContext(), message.getTime());
            // A missing time yields "-", 0 and 0. For example, timeLevelSwitcher(0) gives level 0,
            // and lastDuration 0 picks the green clock.
            long timeInSecond = message.getTime()==null ? 0 : message.getTime();
            String paramsStr = message.getParams()==null ? "-" : message.getParams();
            long lastDuration=message.getTime() == null?0:Utils.timeDifIntervalMin(getContext(),message.getTime());

            locationView.setText(address);
            batteryView.setText(batString);
            timeView.setText(timeAgo);


            Map<String, String> params = new HashMap<>();
            // Params are expected as key:value pairs joined by semicolons; for example
            // "a:1;lastCoordTm:T" yields the keys a and lastCoordTm.
            String[] keyValuePairs=paramsStr.split(";");
            int switcher = timeLevelSwitcher(timeInSecond);

            for(String pair : keyValuePairs)                        //iterate over the pairs
            {
                // A pair without a colon makes entry[1] throw, which is caught per pair so the
                // remaining pairs are still read; the "-" used for null params is such a case.
                String[] entry = pair.split(":");                   //split the pairs to get key and value
                try {
                    params.put(entry[0], String.valueOf(entry[1]));
                    switch (entry[0]) {
                        // A lastCoordTm value overrides the level computed from the message time.
                        // A non-numeric value throws NumberFormatException, caught below, which
                        // keeps the previous level.
                        case "lastCoordTm":
                            switcher = timeLevelSwitcher(Long.parseLong(entry[1]));
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Level 0, 1 or 2 from timeLevelSwitcher selects the status icon's drawable level.
            statusButton.setImageLevel(switcher);
            if(!TextUtils.isEmpty(unit.getPhoto())){
                // The photo is a local file path; Picasso loads it off the main thread and
                // center-crops it to the dashboard_image size.
                Uri uri = Uri.fromFile(new File(unit.getPhoto()));
                Picasso.get().load(uri).resizeDimen(R.dimen.dashboard_image,R.dimen.dashboard_image)
                        .centerCrop().into(childPhoto);
            }
            // lastDuration is whatever Utils.timeDifIntervalMin returns: below 30 shows the green
            // clock, anything else shows the default one.
            if (lastDuration<30){
                clockIcon.setImageResource(R.drawable.dashboard_pink_parameters_last_mes_green);
            }
            else{
                clockIcon.setImageResource(R.drawable.dashboard_parameters_last_mes_ic);
            }
        } catch (NullPointerException e) {
            logger.error(Log.getStackTraceString(e));

        }
    }

    /**
     * Treats the value as epoch seconds, compared against currentTimeMillis divided by 1000. For
     * example, 600 s ago gives 2 (within 15 minutes), 1200 s ago gives 1 (within 30 minutes) and
     * 2400 s ago gives 0. A value of 0 also gives 0, and a future time gives a negative difference
     * and so level 2.
     */
    private int timeLevelSwitcher(Long timeInSecond) {
        int level = 0;
        if (timeInSecond != 0) {
            long lastUpdate = (System.currentTimeMillis() / 1000) - timeInSecond;
            if (lastUpdate <= 30 * 60) {
                level = 1;
                if (lastUpdate <= 15 * 60) level = 2;
            }
        }
        return level;
    }

    @Override
    public void unitDeleted() {
        // Sticky posting keeps the event available to subscribers that register after this
        // fragment is gone.
        EventBus.getDefault().postSticky(new DeleteUnitEvent(mId));
    }

    @Override
    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean isDataValid() {
        // isManaged excludes detached copies, and isValid excludes deleted objects or a closed
        // Realm; either would throw on field access.
        return mUnit != null && mUnit.isManaged() && mUnit.isValid();
    }
}
