/*
 * Dialog for choosing a start and an end time of day for one unit. newInstance stores the unit id
 * and both times in the arguments under "p", "f" and "t". onCreateDialog loads the times, as
 * seconds since midnight, into fields and shows them as HH:mm; tapping either text opens a 24-hour
 * TimePickerDialog seeded from its field, which writes the picked value back. OK hands the unit id
 * from the arguments and both fields to the listener set through setOnDateSetListener, and cancel
 * just closes.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.rallerel.gelios.gogpsme.R;

public class TimeIntervalDialogFragment extends DialogFragment {

    private AutoCompleteTextView timeFromView;

    private AutoCompleteTextView timeToView;

    private TimePickerDialog timePickerDialog;

    private DatePickerDialog datePickerDialog;

    /**
     * Set through setOnDateSetListener; when it is null, OK only closes the dialog.
     */
    OnDateTimeIntervalListener mListener;

    /**
     * Seconds since midnight, loaded from the arguments in onCreateDialog and rewritten by the
     * time pickers.
     */
    int timeFrom = 0;
    int timeTo = 0;

    public TimeIntervalDialogFragment() {
    }

    /**
     * onCreateDialog reads "f", "t" and "p" from these arguments, so an instance needs them set
     * here before it is shown.
     */
    public static TimeIntervalDialogFragment newInstance(int unitId, int timeFrom, int timeTo) {
        TimeIntervalDialogFragment f = new TimeIntervalDialogFragment();

        Bundle args = new Bundle();
        args.putInt("p", unitId);
        args.putInt("f", timeFrom);
        args.putInt("t", timeTo);
        f.setArguments(args);

        return f;
    }

    public void setOnDateSetListener(OnDateTimeIntervalListener l) {
        mListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog built below hosts it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_time_interval, null);

        timeFrom = getArguments().getInt("f");
        timeTo = getArguments().getInt("t");

        timeFromView = (AutoCompleteTextView) view.findViewById(R.id.date_time_from);
        timeFromView.setText(getTextString(timeFrom));
        timeFromView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) { try {
                // Seeds the picker from the stored value: 45300 seconds gives hours 12 and minutes
                // 35.
                int hours = timeFrom / 3600;
                int minutes = (timeFrom%3600)/60;
                timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hours, int minutes) {
                        // The picker reports whole minutes, so 12:35 stores 45300 and any leftover
                        // seconds of the earlier value are dropped.
                        timeFrom = hours * 3600 + minutes * 60;
                        timeFromView.setText(getTextString(timeFrom));
                    }
                }, hours, minutes, true);
                timePickerDialog.show();
            } catch (NullPointerException exc) {
            }}});

        timeToView = (AutoCompleteTextView) view.findViewById(R.id.date_time_to);
        timeToView.setText(getTextString(timeTo));
        timeToView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) { try {
                int hours = timeTo / 3600;
                int minutes = (timeTo%3600)/60;
                timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hours, int minutes) {
                        // Same conversion for the end time, e.g. 18:05 stores 65100.
                        timeTo = hours * 3600 + minutes * 60;
                        timeToView.setText(getTextString(timeTo));
                    }
                }, hours, minutes, true);
                timePickerDialog.show();
            } catch (NullPointerException exc) {
            }}});

        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                .setTitle(R.string.date_time_interval)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The unit id comes straight from the arguments, and the times are the
                        // field values at the moment OK is pressed.
                        if (mListener != null)
                            mListener.onDateTimeInterval(getArguments().getInt("p"), timeFrom, timeTo);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private String getTextString(int secondsOfDay) {
        // 45300 becomes "12:35"; a value of a full day, 86400, shows as "24:00".
        int hours = secondsOfDay / 3600;
        int minutes = (secondsOfDay % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    public interface OnDateTimeIntervalListener {
        /**
         * timeFrom and timeTo carry seconds since midnight, not dates.
         */
        void onDateTimeInterval(int unitId, int timeFrom, int timeTo);
    }
}
