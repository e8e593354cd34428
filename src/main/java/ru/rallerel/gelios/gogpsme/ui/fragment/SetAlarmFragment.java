/*
 * Edits one alarm: it turns a GoGpsAlarm's time and day set into an hour, a minute and a day mask,
 * shows them, lets the user change them through picker dialogs, and builds a fresh alarm from them
 * on request. getNewInstance passes the alarm in the arguments. onCreateView finds the views and
 * wires the listeners, and onActivityCreated then fills mHour, mMinute and mDaySet, from the
 * arguments on first start or from the saved bundle after a restore. The dialog callbacks and the
 * row listeners write those three fields, and getNewAlarm reads them back. The alarm time has two
 * meanings: epoch seconds for a one-shot alarm, or seconds since midnight for a repeating one.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsAlarm;

public class SetAlarmFragment extends Fragment {

    private Logger logger = LoggerFactory.getLogger(SetAlarmFragment.class);

    View timeContainer;
    TextView timeView;
    ViewGroup repeatContainerOnce;
    ViewGroup repeatContainerEvery;
    ViewGroup repeatContainerCustom;
    TextView repeatCustomView;

    /**
     * Day mask being edited: either one of the two GoGpsAlarm constants, or a mask where bit j set
     * means toggle j in the days dialog is checked.
     */
    int mDaySet;
    int mHour;
    int mMinute;

    public static final String ALARM_KEY = "data";
    GoGpsAlarm alarm;
    String[] daysArray;

    public static SetAlarmFragment getNewInstance(GoGpsAlarm data) {
        SetAlarmFragment fragment = new SetAlarmFragment();
        Bundle args = new Bundle();
        // The alarm may be null here; onActivityCreated replaces a null alarm with a new
        // GoGpsAlarm.
        args.putParcelable(ALARM_KEY, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "h" key marks a bundle written by onSaveInstanceState; without it, the state comes
        // from the fragment arguments instead.
        if (savedInstanceState == null || !savedInstanceState.containsKey("h")) {
            alarm = getArguments().getParcelable(ALARM_KEY);
            if (alarm == null) {
                alarm = new GoGpsAlarm();
            }
            mDaySet = alarm.getDaysSetByte();
            // The views already exist here because onCreateView runs before onActivityCreated, so
            // syncDaySetView can touch them.
            syncDaySetView();
            if (mDaySet == GoGpsAlarm.ALARM_DAYS_SET_ONCE) {
                // One-shot alarms hold an absolute time in epoch seconds, so the clock hour and
                // minute are read in the device's default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(alarm.getTime()*1000);
                mHour = calendar.get(Calendar.HOUR_OF_DAY);
                mMinute = calendar.get(Calendar.MINUTE);
            } else {
                // Repeating alarms hold seconds since midnight; for example 27000 gives 27000 /
                // 3600 = 7 hours and 27000 % 3600 / 60 = 30 minutes, so 07:30.
                mHour = (int) alarm.getTime() / 3600;
                mMinute = (int) alarm.getTime() % 3600 / 60;
            }
            timeView.setText(String.format("%02d:%02d", mHour, mMinute));
        } else {
            mHour = savedInstanceState.getInt("h");
            mMinute = savedInstanceState.getInt("m");
            mDaySet = savedInstanceState.getInt("d");
            timeView.setText(String.format("%02d:%02d", mHour, mMinute));
            syncDaySetView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("h", mHour);
        outState.putInt("m", mMinute);
        outState.putInt("d", mDaySet);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_set, container, false);
        findViews(view);
        init();
        return view;
    }

    private void findViews(View view) {
        timeContainer = view.findViewById(R.id.time_container);
        timeView = view.findViewById(R.id.time_tv);
        repeatContainerOnce = view.findViewById(R.id.repeat_container_once);
        repeatContainerEvery = view.findViewById(R.id.repeat_container_every);
        repeatContainerCustom = view.findViewById(R.id.repeat_container_custom);
        repeatCustomView = view.findViewById(R.id.repeat_tv);
    }

    private void init() {
        daysArray = getContext().getResources().getStringArray(R.array.days);
        // mHour and mMinute still hold their defaults at this point; onActivityCreated sets the
        // real text afterwards.
        timeView.setText(String.format("%02d:%02d", mHour, mMinute));

        syncDaySetView();
        timeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectTimeDialog();
            }
        });
        repeatContainerCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectDaysDialog();
            }
        });
        repeatContainerOnce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDaySet = GoGpsAlarm.ALARM_DAYS_SET_ONCE;
                syncDaySetView();
            }
        });
        repeatContainerEvery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDaySet = GoGpsAlarm.ALARM_DAYS_SET_EVERYDAY;
                syncDaySetView();
            }
        });
    }

    /**
     * Each repeat row's second child is its selection mark. Exactly one mark is shown, and any
     * mask that is neither constant counts as custom.
     */
    private void syncDaySetView() {
        if (mDaySet == GoGpsAlarm.ALARM_DAYS_SET_EVERYDAY) {//everyday
            repeatContainerEvery.getChildAt(1).setVisibility(View.VISIBLE);
            repeatContainerOnce.getChildAt(1).setVisibility(View.INVISIBLE);
            repeatContainerCustom.getChildAt(1).setVisibility(View.INVISIBLE);
        } else if (mDaySet == GoGpsAlarm.ALARM_DAYS_SET_ONCE) {// once
            repeatContainerOnce.getChildAt(1).setVisibility(View.VISIBLE);
            repeatContainerEvery.getChildAt(1).setVisibility(View.INVISIBLE);
            repeatContainerCustom.getChildAt(1).setVisibility(View.INVISIBLE);
        } else {
            repeatContainerCustom.getChildAt(1).setVisibility(View.VISIBLE);
            repeatContainerOnce.getChildAt(1).setVisibility(View.INVISIBLE);
            repeatContainerEvery.getChildAt(1).setVisibility(View.INVISIBLE);
        }
    }

    private void showSelectTimeDialog() {

        // The chosen hour and minute only update the fields and the label; the alarm is built
        // later by getNewAlarm.
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                timeView.setText(String.format("%02d:%02d", mHour, mMinute));
            }
        };
        // The picker opens at the current selection and uses 24-hour mode, to match the %02d:%02d
        // label.
        TimePickerDialog tpd = new TimePickerDialog(getContext(), timeSetListener, mHour, mMinute, true);
        tpd.show();
    }

    private void showSelectDaysDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.content_dialog_select_days, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_alarm_repeat_mode);
        builder.setView(v);
        ViewGroup layout = v.findViewById(R.id.container_dialog_days);
        for (int i = 0; i < layout.getChildCount(); i++) {
            ToggleButton currentDayToggle = (ToggleButton) layout.getChildAt(i);
            // Toggle i is pre-checked when bit i of the current mask is set, so the toggle's order
            // in the layout decides its bit.
            boolean isSet = (mDaySet & (1 << i)) != 0;
            currentDayToggle.setChecked(isSet);
        }
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reads the dialog's own inflated view again when OK is pressed, so every toggle
                // the user changed is taken into account.
                ViewGroup layout = v.findViewById(R.id.container_dialog_days);
                int daySet = 0;
                for (int j = 0; j < layout.getChildCount(); j++) {
                    ToggleButton currentDayToggle = (ToggleButton) layout.getChildAt(j);
                    if (currentDayToggle.isChecked()) {
                        daySet = daySet | (1 << j);
                    }
                }
                // No checked days means the alarm does not repeat, so an empty mask is stored as
                // the one-shot constant instead of 0.
                daySet = (daySet == 0) ? GoGpsAlarm.ALARM_DAYS_SET_ONCE : daySet;
                mDaySet = daySet;
                syncDaySetView();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a new enabled alarm from the edited fields; it does not modify the alarm passed in
     * the arguments.
     */
    public GoGpsAlarm getNewAlarm() {
        GoGpsAlarm newAlarm = new GoGpsAlarm();
        if (mDaySet == GoGpsAlarm.ALARM_DAYS_SET_ONCE) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            int minOfDayNow = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
            int minOfDaySelected = mHour*60 + mMinute;
            // A time equal to or earlier than the current minute moves to tomorrow. For example,
            // at 14:20 a choice of 09:00 or 14:20 gives tomorrow, while 15:00 gives today.
            if (minOfDayNow >= minOfDaySelected) {
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, mHour);
            calendar.set(Calendar.MINUTE, mMinute);
            // Milliseconds are dropped by the division, and seconds were zeroed above, so the
            // alarm falls on a whole minute in epoch seconds.
            newAlarm.setTime(calendar.getTimeInMillis()/1000L);
        } else {
            // For repeating alarms, for example 07:30 gives 3600*7 + 60*30 = 27000 seconds since
            // midnight.
            newAlarm.setTime(3600* mHour + 60* mMinute);
        }
        newAlarm.setDaysSetByte(mDaySet);
        newAlarm.setState(true);
        return newAlarm;
    }

    /**
     * Index 7 of the days array labels the everyday case and index 8 the one-shot case; indices 0
     * to 6 are the individual days, joined in bit order.
     */
    private String getDaysSet(int daySet) {//bit j set means daysArray[j] is selected
        StringBuilder result = new StringBuilder();
        if (daySet == GoGpsAlarm.ALARM_DAYS_SET_EVERYDAY) {//everyday
            result.append(daysArray[7]);
        } else if (daySet == GoGpsAlarm.ALARM_DAYS_SET_ONCE) {//once
            result.append(daysArray[8]);
        } else {
            for (int j = 0; j < 7; j++) {
                if ((daySet & (1 << j)) != 0) {
                    result.append(daysArray[j]);
                }
            }
        }
        return result.toString();
    }

}
