/*
 * Shows one tracked unit's dashboard and sends device commands through a presenter. The dashboard
 * covers the name, battery, last address and time, likes, nearest alarm, steps, health readings,
 * photo and unread chat count. The arguments bundle carries the id, hardware id and name;
 * onCreateView reads them, binds the views, wires the handlers in init() and creates the
 * presenter. onResume loads the Realm-managed unit, attaches a listener so renderUnit reruns when
 * the stored unit changes, requests a refresh and registers with EventBus for balance updates;
 * onPause removes the listener and the registration. An id of -1 marks a placeholder with no unit.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsAlarm;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitDetailsPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitDetailsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitDetailsView;
import ru.rallerel.gelios.gogpsme.ui.activity.ChatActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsUnitActivity;
import ru.rallerel.gelios.gogpsme.ui.events.DeleteUnitEvent;
import ru.rallerel.gelios.gogpsme.ui.events.UserBalanceChangedEvent;
import ru.rallerel.gelios.utils.Utils;

/**
 * Implements UnitDetailsView so the presenter can report a deletion and toggle the progress bar;
 * the presenter itself is held by BaseFragment and set in onCreateView.
 */
public class UnitDetailFragment extends BaseFragment<UnitDetailsPresenter> implements UnitDetailsView {

    /**
     * Bundle keys used by the factories and getters; the chat button also passes the id and
     * hardware id to ChatActivity under these same names.
     */
    public final static String UNIT_ID_KEY = "id";
    public final static String UNIT_HWID_KEY = "hwid";
    public final static String NAME_KEY = "name";
    private Logger logger = LoggerFactory.getLogger(UnitDetailFragment.class);
    private TextView
            locationView,
            batteryView,
            timeView,
            likesCountView,
            alarmView,
            balanceView,
            title,
            pressureViewOne,
            pressureViewTwo,
            temperatureView,
            pulseView;
    private View
            settingsButton,
            chatButton,
            findButton,
            encourageButton,
            measurementButton,
            overhearButton,
            balanceContainer,
            temperatureContainer,
            batteryContainer,
            pressureContainer,
            pulseContainer,
            likeLine;
    private TextView
            chatMsgCounter,
            stepsCountView;
    private ImageView
            childPhoto;
    private AppCompatImageView clockIcon;
    private ImageView statusButton;
    private ViewGroup progressView, fadeView;
    /**
     * Loaded in onResume and null until then; handlers that read it check isDataValid() first.
     */
    private Unit mUnit = null;
    /**
     * Copied from the arguments in onCreateView; -1 means the fragment came from the no-argument
     * factory.
     */
    private long mId;
    /**
     * Starts as the argument name and is replaced by renderUnit with the stored unit's name.
     */
    private String mName;

    /**
     * While attached (onResume to onPause), Realm calls this when the managed unit changes; the
     * changed model is cast back to Unit and the whole dashboard is redrawn.
     */
    private RealmChangeListener<RealmModel> unitChangedListener = new RealmChangeListener<RealmModel>() {
        @Override
        public void onChange(final RealmModel element) {
            renderUnit((Unit) element);
        }
    };

    /**
     * Placeholder with id -1 and no name or hardware id; init() then shows the fade overlay
     * instead of wiring the buttons.
     */
    public static UnitDetailFragment newInstance() {
        Bundle args = new Bundle();
        args.putLong(UnitDetailFragment.UNIT_ID_KEY, -1);
        UnitDetailFragment fragment = new UnitDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies id, hardware id and name into the arguments, so a recreated fragment can rebuild its
     * state from the bundle alone.
     */
    public static UnitDetailFragment newInstance(Unit unit) {
        Bundle args = new Bundle();
        args.putLong(UnitDetailFragment.UNIT_ID_KEY, unit.getId());
        args.putString(UnitDetailFragment.UNIT_HWID_KEY, unit.getHvId());
        args.putString(UnitDetailFragment.NAME_KEY, unit.getName());
        UnitDetailFragment fragment = new UnitDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same bundle as the Unit overload, for callers that have only the raw values.
     */
    public static UnitDetailFragment newInstance(long unitId, String name, String hwid) {
        Bundle args = new Bundle();
        args.putLong(UnitDetailFragment.UNIT_ID_KEY, unitId);
        args.putString(UnitDetailFragment.UNIT_HWID_KEY, hwid);
        args.putString(UnitDetailFragment.NAME_KEY, name);
        UnitDetailFragment fragment = new UnitDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments rather than mId, so it works before onCreateView; Bundle.getLong gives 0
     * when the key is absent.
     */
    public long getUnitId() {
        return getArguments().getLong(UnitDetailFragment.UNIT_ID_KEY);
    }

    public String getUnitHwId() {
        return getArguments().getString(UnitDetailFragment.UNIT_HWID_KEY);
    }

    /**
     * Жизненный цикл фрагмента.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unit_details, container, false);
        mId = getArguments().getLong(UnitDetailFragment.UNIT_ID_KEY);
        mName = getArguments().getString(UnitDetailFragment.NAME_KEY);
        findViews(rootView);
        init();
        // The presenter is created after init(), but the handlers fetch it through getPresenter()
        // only when clicked, so they don't need it yet.
        setPresenter(new UnitDetailsPresenterImpl(getContext(), this));
        return rootView;
    }

    /**
     * Binds each view field once per inflated hierarchy; the casts rely on the layout declaring
     * matching view types.
     */
    private void findViews(View rootView) {
        title = (TextView) rootView.findViewById(R.id.toolbar_title);
        childPhoto = (ImageView) rootView.findViewById(R.id.child_photo_image_view);
        locationView = (TextView) rootView.findViewById(R.id.tv_location_address);
        batteryView = (TextView) rootView.findViewById(R.id.tv_battery_level);
        timeView = (TextView) rootView.findViewById(R.id.tv_last_time_msg);
        clockIcon = (AppCompatImageView) rootView.findViewById(R.id.image_clock_icon);
        likesCountView = (TextView) rootView.findViewById(R.id.tv_likes_count);
        alarmView = (TextView) rootView.findViewById(R.id.tv_alarm_time);
        balanceView = (TextView) rootView.findViewById(R.id.tv_balance);
        pressureViewOne = (TextView) rootView.findViewById(R.id.tv_pressureOne);
        pressureViewTwo = (TextView) rootView.findViewById(R.id.tv_pressureTwo);
        temperatureView = (TextView) rootView.findViewById(R.id.tv_temperature);
        pulseView = (TextView) rootView.findViewById(R.id.tv_pulse);
        balanceContainer = rootView.findViewById(R.id.tv_balance_container);
        temperatureContainer = rootView.findViewById(R.id.tv_temperature_container);
        batteryContainer = rootView.findViewById(R.id.tv_battery_container);
        pressureContainer = rootView.findViewById(R.id.tv_pressure_container);
        pulseContainer = rootView.findViewById(R.id.tv_pulse_container);
        likeLine = rootView.findViewById(R.id.like_line);

        stepsCountView = (TextView) rootView.findViewById(R.id.tv_steps_count);

        settingsButton = rootView.findViewById(R.id.toolbar_right_button);
        statusButton = (ImageView) rootView.findViewById(R.id.toolbar_left_button);
        chatButton = rootView.findViewById(R.id.start_chat_button);
        chatMsgCounter = (TextView) rootView.findViewById(R.id.new_message_counter);
        findButton = rootView.findViewById(R.id.dashboard_find_btn);
        encourageButton = rootView.findViewById(R.id.dashboard_encourage_btn);
        measurementButton = rootView.findViewById(R.id.dashboard_measurement_btn);
        overhearButton = rootView.findViewById(R.id.dashboard_overhear_btn);
        progressView = (ViewGroup) rootView.findViewById(R.id.progress_bar);
        fadeView = (ViewGroup) rootView.findViewById(R.id.fade);

    }

    private void init() {
        // For a placeholder the overlay covers the dashboard and no listeners are attached, so the
        // buttons stay inert.
        if (mId == -1) {
            fadeView.setVisibility(View.VISIBLE);
            return;
        }
        // Shows the argument name right away; renderUnit later overwrites it with the stored name.
        title.setText(mName);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataValid()) return;
                Intent intent = new Intent(getContext(), SettingsUnitActivity.class);
                // Id and name come from the live unit, not from the arguments.
                intent.putExtra("id", mUnit.getId());
                intent.putExtra("name", mUnit.getName());
                startActivity(intent);
            }
        });
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handlers read mUnit, which is assigned in onResume(), not here; without a valid
                // unit they do nothing.
                if (!isDataValid()) return;
                getPresenter().onSendFindCmd(mUnit.getId(), mUnit.getHvId());
            }
        });
        encourageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No validity check here; the dialog's OK button performs it before sending.
                showLikeCountDialog();
            }
        });
        measurementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataValid()) return;
                // Measurement sends two commands in order, the measurement command and then the
                // heart-rate start, both addressed by id and hardware id.
                getPresenter().onSendMeasurementCmd(mUnit.getId(), mUnit.getHvId());
                getPresenter().onSendHRStart(mUnit.getId(), mUnit.getHvId());
            }
        });
        overhearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataValid()) return;
                getPresenter().onSendOverhearCmd(mUnit.getId(), mUnit.getHvId());
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the argument id and hardware id, so it works even when mUnit hasn't been
                // loaded.
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra(UnitDetailFragment.UNIT_ID_KEY, getUnitId());
                intent.putExtra(UnitDetailFragment.UNIT_HWID_KEY, getUnitHwId());
                startActivity(intent);
            }
        });
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatInfoDialog();
            }
        });
    }

    /**
     * Builds a dialog whose plus and minus buttons change a delta starting at 0. On OK the delta
     * is added to the unit's current likes and the total is sent, not the delta. Example: 5
     * current likes, three minus taps and one plus tap give -2, so 3 is sent. Taps are not
     * bounded.
     */
    private void showLikeCountDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.content_dialog_encourage, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dashboard_encourage_dialog_title);
        builder.setView(layout);

        final View likesInc = layout.findViewById(R.id.alert_likes_inc);
        final View likesDec = layout.findViewById(R.id.alert_likes_dec);
        final TextView countView = (TextView) layout.findViewById(R.id.alert_likes_count);

        likesInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter's text is the only state, parsed back on each tap, so it must always
                // hold a plain integer.
                int count = Integer.parseInt(countView.getText().toString());
                count++;
                countView.setText(String.valueOf(count));
            }
        });
        likesDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = Integer.parseInt(countView.getText().toString());
                count--;
                countView.setText(String.valueOf(count));
            }
        });
        countView.setText(String.valueOf(0));
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isDataValid()) return;
                // The likes count is read at OK time, so a change rendered while the dialog was
                // open is included.
                int newLikes = mUnit.getGoGpsParam().getLikesCount() + Integer.parseInt(countView.getText().toString());
                getPresenter().onSendEncourageCmd(mUnit.getId(), mUnit.getHvId(), newLikes);

            }
        });
        builder.setNegativeButton(R.string.cancel_button, null);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a static info layout; OK only closes the dialog.
     */
    private void showStatInfoDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.content_dialog_status_info, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Placeholder: there is nothing to load, render or listen to.
        if (mId == -1) return;

        // The stored unit may be null or unmanaged; the listener is attached only when
        // isDataValid() holds, the same check onPause uses to remove it.
        mUnit = getPresenter().onGetUnitInfo(mId);
        if (isDataValid()) {
            mUnit.addChangeListener(unitChangedListener);
        }
        // Requests a refresh; any resulting change to the managed unit reaches renderUnit through
        // the listener.
        getPresenter().onUpdateUnitInfo(mId);
        // Draws the stored data at once; renderUnit returns early when the unit isn't valid.
        renderUnit(mUnit);

        // register to eventbus
        EventBus.getDefault().register(this);

        // The first balance comes from the host activity's intent; later values arrive as
        // UserBalanceChangedEvent.
        String balance = getActivity().getIntent().getStringExtra(MainActivity.USER_BALANCE);
        balanceView.setText(balance);
    }

    /**
     * Delivered on the main thread, so the view can be updated directly; it only arrives between
     * registering in onResume and unregistering in onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserBalanceChangedEvent event) {
        balanceView.setText(event.getNewValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same check as onResume, so the removal pairs with the add.
        if (isDataValid()) {
            mUnit.removeChangeListener(unitChangedListener);
        }
        // Release event bus
        EventBus.getDefault().unregister(this);
    }

    public void renderUnit(Unit unit) {
        // The check is made on mUnit, so nothing is drawn before onResume has loaded a valid
        // managed unit.
        if (!isDataValid()) {
            return;
        }
        mName = unit.getName();
        // Writing the name back into the arguments means a recreated fragment starts with the
        // latest name.
        getArguments().putString(UnitDetailFragment.NAME_KEY, mName);
        // A null anywhere below aborts the rest of the render; the exception is logged, so views
        // set before it show new values and later ones keep their old values.
        try {
            title.setText(mName);
            boolean userRestricted = getActivity().getIntent()
                    .getBooleanExtra(MainActivity.USER_RESTRICTED, true);
            boolean free = mUnit.isFree();
            // баланс
            balanceContainer.setVisibility(View.GONE);
            // заряд аккума
            batteryContainer.setVisibility(mUnit.isFree() ? View.GONE : View.VISIBLE);
            // Formats hour, minute and full weekday name from the one Calendar argument, for
            // example 07:30 Monday in an English locale.
            String timeTemplate = "%1$tH:%1$tM %1$tA";
            String alarmTime = getString(R.string.dashboard_alarm_not_set);
            // Будильник
            long prevTime = Long.MAX_VALUE;
            GoGpsAlarm nearAlarm = null;
            // Найти ближайший включенный будильник, recent - начальная дата с которой ищем.
            Calendar recent = Calendar.getInstance();
            // Keeps the enabled alarm whose next firing from now is earliest; ties keep the first
            // one found. Example: next firings at 1000 and 900 select the second alarm. prevTime
            // is in seconds, as the later multiplication by 1000 shows.
            for (GoGpsAlarm alarm : unit.getGoGpsParam().getAlarms()) {
                // Если будильник выключен.
                if (!alarm.getState()) continue;

                if (nearAlarm == null) {
                    prevTime = alarm.getNearAlarm(recent);
                    nearAlarm = alarm;
                } else if (prevTime > alarm.getNearAlarm(recent)) {
                    prevTime = alarm.getNearAlarm(recent);
                    nearAlarm = alarm;
                }
            }
            // With no enabled alarm this Calendar goes unused, because the "not set" string is
            // chosen instead.
            Calendar alarmDate = Calendar.getInstance();
            alarmDate.setTimeInMillis(prevTime * 1000);
            alarmTime = nearAlarm != null
                    ? String.format(Locale.getDefault(), timeTemplate, alarmDate)
                    : getString(R.string.dashboard_alarm_not_set);

            // Уровень заряда аккумулятора.
            String batteryValue = unit.getBattery() == null ? "-" : getString(R.string.dashboard_battery_template, unit.getBattery());
            int likeValue = unit.getGoGpsParam().getLikesCount();
            // The plural form is chosen by the absolute count so negative totals still get a valid
            // quantity, while the displayed number keeps its sign.
            String likesValue = getResources().getQuantityString(R.plurals.dashboard_likes_template, Math.abs(likeValue), likeValue);

            // последние координаты и время
            Message message = unit.getLastMessage();
            String location = message.getAddress() != null ? message.getAddress() : "-";
            String time = message.getTime() != null ? Utils.timeAgoFormat(getContext(), message.getTime()) : "-";
            // A missing time gives 0 minutes, which selects the first clock icon below.
            long timeMinutes = message.getTime() != null ? Utils.timeDifIntervalMin(getContext(), message.getTime()) : 0;
            // Zero means the time is unknown, and timeLevelSwitcher maps it to level 0.
            Long mesTime = message.getTime() != null ? message.getTime() : 0;
            String mesParams = message.getParams() != null ? message.getParams() : "-";

            //Параметры
            Map<String, String> params = new HashMap<>();
            // Params are semicolon-separated key:value pairs. Example:
            // "heart_rate:72;high_value:120;low_value:80" shows "72 уд.", "120/" and "80 мм.".
            // With extra colons only the first two pieces count. A piece with no colon fails the
            // put, is logged, and is skipped by the length checks.
            String[] separatedParams = mesParams.split(";");
            // Starts from the message time; a lastCoordTm pair in the list replaces this level.
            int statusLevel = timeLevelSwitcher(mesTime);
            for (String separatedParam : separatedParams) {
                String[] keyValue = separatedParam.split(":");
                try {
                    params.put(keyValue[0], String.valueOf(keyValue[1]));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String stringValue = String.valueOf(params.get(keyValue[0]));
                String stringPressureOne = String.valueOf(params.get(keyValue[0])) + "/";
                String stringPressureTwo = String.valueOf(params.get(keyValue[0])) + " мм.";

                if (keyValue[0].equals("btemp2") && keyValue.length > 1) {
                    temperatureContainer.setVisibility(View.VISIBLE);
                    temperatureView.setText(stringValue + " °C");
                }
                if (keyValue[0].equals("heart_rate") && keyValue.length > 1) {
                    pulseContainer.setVisibility(View.VISIBLE);
                    pulseView.setText(stringValue + " уд.");
                }
                if (keyValue[0].equals("temperature_value") && keyValue.length > 1) {
                    temperatureContainer.setVisibility(View.VISIBLE);
                    temperatureView.setText(stringValue + " °C");
                }
                if (keyValue[0].equals("high_value") && keyValue.length > 1) {
                    pressureContainer.setVisibility(View.VISIBLE);
                    pressureViewOne.setText(stringPressureOne);
                }
                if (keyValue[0].equals("low_value") && keyValue.length > 1) {
                    pressureContainer.setVisibility(View.VISIBLE);
                    pressureViewTwo.setText(stringPressureTwo);
                }

                // The value is taken as epoch seconds; if it isn't a number, the logged failure
                // leaves the earlier level in place.
                if (keyValue[0].equals("lastCoordTm")) {
                    try {
                        statusLevel = timeLevelSwitcher(Long.parseLong(keyValue[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // These run after every pair and hide a container whose text is still empty. A
                // value set in this or an earlier render keeps its container visible.
                if (temperatureView.getText().equals("")) {
                    temperatureContainer.setVisibility(View.GONE);
                }
                if (pulseView.getText().equals("")) {
                    pulseContainer.setVisibility(View.GONE);
                }
                if (pressureViewOne.getText().equals("") && pressureViewTwo.getText().equals("")) {
                    pressureContainer.setVisibility(View.GONE);
                }
            }
            // Level 0, 1 or 2 from timeLevelSwitcher selects the state of the status icon
            // drawable.
            statusButton.setImageLevel(statusLevel);
            Long steps = unit.getStepsCounter();
            String pedometer;

            if (steps != null) {
                // Shown steps are the raw counter minus the stored pedometer offset; for example,
                // a counter of 12500 with an offset of 10000 shows 2500.
                steps -= unit.getGoGpsParam().getPedometerStepsOffset();
                pedometer = getResources().getQuantityString(R.plurals.dashboard_step_template,
                        Math.abs(steps.intValue()), steps.intValue());
            } else {
                // A missing counter is shown as zero steps.
                pedometer = getResources().getQuantityString(R.plurals.dashboard_step_template,
                        0, 0);
            }

            locationView.setText(location);
            batteryView.setText(batteryValue);
            timeView.setText(time);
            likesCountView.setText(likesValue);
            alarmView.setText(alarmTime);
            stepsCountView.setText(pedometer);
            // The photo is a local file path; when it is empty nothing is loaded and any earlier
            // image stays.
            if (!TextUtils.isEmpty(unit.getPhoto())) {
                Uri uri = Uri.fromFile(new File(unit.getPhoto()));
                Picasso.get()
                        .load(uri)
                        .resizeDimen(R.dimen.dashboard_image, R.dimen.dashboard_image)
                        .centerCrop()
                        .into(childPhoto);
            }
            // Reads mUnit, which the guard at the top has already checked.
            updateMsgCounter();
            // In SOS mode the encourage button and like line are hidden and the measurement button
            // is shown; when SOS ends they are back as the layout has them.
            if (unit.getSOS()) {
                encourageButton.setVisibility(View.GONE);
                measurementButton.setVisibility(View.VISIBLE);
                likeLine.setVisibility(View.GONE);
            } else {
                encourageButton.setVisibility(View.VISIBLE);
                measurementButton.setVisibility(View.GONE);
                likeLine.setVisibility(View.VISIBLE);
            }
            // Under 30 minutes since the last message, or no time at all, selects the first icon.
            if (timeMinutes<30) {
                clockIcon.setImageResource(R.drawable.dashboard_pink_parameters_last_mes_green);
            } else {
                clockIcon.setImageResource(R.drawable.dashboard_parameters_last_mes_ic);
            }
        } catch (NullPointerException e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Returns 2 when the timestamp is at most 900 s old, 1 when at most 1800 s old, and 0 when
     * older or when the timestamp is zero. Example: now minus 1200 s gives 1. A future timestamp
     * has a negative age and gives 2.
     */
    private int timeLevelSwitcher(Long timeInSecond) {
        int level = 0;
        if (timeInSecond != 0) {
            long age = (System.currentTimeMillis() / 1000) - timeInSecond;
            if (age <= 1800) {
                level = 1;
            }
            if (age <= 900) {
                level = 2;
            }
        }
        return level;
    }

    /**
     * Проверка счетчика новых сообщений.
     */
    private void updateMsgCounter() {
        // Счетчики
        int unreadMessages = mUnit.getNewMsgCounter();
        // Counts of 100 or more show "+99"; a count of zero hides the badge.
        chatMsgCounter.setText(unreadMessages < 100 ? String.valueOf(unreadMessages) : "+99");
        chatMsgCounter.setVisibility(unreadMessages != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Unit view interface
     */
    @Override
    public void unitDeleted() {
        // Posted sticky, so a subscriber that registers after this moment still receives the
        // event.
        EventBus.getDefault().postSticky(new DeleteUnitEvent(mId));
    }

    @Override
    public void showProgress(boolean showProgress) {
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    private boolean isDataValid() {
        // Change listeners need a managed object, and isValid is false once the object is deleted
        // or its Realm is closed.
        return (mUnit != null && mUnit.isManaged() && mUnit.isValid());
    }


}
