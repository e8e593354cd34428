/*
 * Dialog that lets the user pick a start and an end date-time and hands both to a listener. Each
 * of two DateTimePicker views from the layout opens the platform date or time picker, seeded from
 * that view's own calendar, and the picked value is written back into that view. Only the OK
 * button reads the two views and calls the listener, if one was set through setOnDateSetListener
 * before the tap; cancel just closes the dialog. Both values are passed as picked, with no check
 * of their order.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.custom_view.DateTimePicker;

public class DateTimeIntervalDialogFragment extends DialogFragment {

    /**
     * Receives the chosen interval as two Date values, read from the views when OK is tapped.
     */
    public interface OnDateTimeIntervalListener {
        void onDateTimeInterval(Date from, Date to);
    }

    /**
     * May be null; OK then only closes the dialog.
     */
    OnDateTimeIntervalListener mListener;
    /**
     * Hold the most recently shown picker; each click creates a new one and overwrites the field,
     * which both views share.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private DateTimePicker from;
    private DateTimePicker to;

    public void setOnDateSetListener(OnDateTimeIntervalListener listener) {
        this.mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog
        // later.
        View dateTimeView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_date_time_interval, null);

        from = dateTimeView.findViewById(R.id.date_time_from);
        from.setOnDateTimeClickListener(new DateTimePicker.OnDateTimeClickListener() {
            @Override
            public void onDateClicked(View view) {
                // Calendar months are zero-based, as DatePickerDialog expects and returns, so
                // month values pass through without adjustment.
                datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        from.setDate(year, month, dayOfMonth);
                    }
                }, from.getCalendar().get(Calendar.YEAR), from.getCalendar().get(Calendar.MONTH),
                        from.getCalendar().get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }

            @Override
            public void onTimeClicked(View view) {
                // The final true argument shows a 24-hour clock.
                timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        from.setTime(hourOfDay, minute);
                    }
                }, from.getCalendar().get(Calendar.HOUR_OF_DAY), from.getCalendar().get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        // Same wiring as for from, but reading and writing the end view.
        to = dateTimeView.findViewById(R.id.date_time_to);
        to.setOnDateTimeClickListener(new DateTimePicker.OnDateTimeClickListener() {
            @Override
            public void onDateClicked(View view) {
                datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        to.setDate(year, month, dayOfMonth);
                    }
                }, to.getCalendar().get(Calendar.YEAR), to.getCalendar().get(Calendar.MONTH),
                        to.getCalendar().get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }

            @Override
            public void onTimeClicked(View view) {
                timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        to.setTime(hourOfDay, minute);
                    }
                }, to.getCalendar().get(Calendar.HOUR_OF_DAY),
                        to.getCalendar().get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });


        // Themed with AppTheme_Dialog; the inflated layout holding both views becomes the dialog
        // body.
        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                .setTitle(R.string.date_time_interval)
                .setView(dateTimeView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Reads the views at tap time, so any date or time set earlier in the
                            // picker dialogs is included.
                            mListener.onDateTimeInterval(from.getTime(), to.getTime());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }



}
