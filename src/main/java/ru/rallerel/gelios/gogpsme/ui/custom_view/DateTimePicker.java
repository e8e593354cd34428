/*
 * Shows one Calendar value as a date text and a time text, with seconds and milliseconds cleared.
 * A click on either text goes to the OnDateTimeClickListener with the picker itself as the
 * argument. setDate and setTime change the Calendar's fields and reformat both texts.
 */
package ru.rallerel.gelios.gogpsme.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.rallerel.gelios.gogpsme.R;

/**
 * A date part and a time part, each clickable. The value starts at the current moment; the
 * owner picks new values on the clicks and writes them back through setDate and setTime.
 */
public class DateTimePicker extends FrameLayout {
    View view;
    TextView date;
    TextView time;
    Calendar calendar;
    OnDateTimeClickListener mListener;

    public DateTimePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DateTimePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        // inflate with this as the root attaches the layout to this FrameLayout, so the two texts
        // are found among its children.
        view = LayoutInflater.from(context).inflate(R.layout.view_date_time_picker, this);
        date = view.findViewById(R.id.date);
        time = view.findViewById(R.id.time);
        calendar = Calendar.getInstance();
        // Clearing these makes getTime a whole minute: 12:34:56.789 becomes 12:34:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDateClicked(DateTimePicker.this);
                }
            }
        });
        time.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTimeClicked(DateTimePicker.this);
                }
            }
        });
        updateViews();
    }

    private void updateViews() {
        // Both texts come from the same Calendar, passed as the only format argument under the
        // default locale.
        date.setText(String.format(Locale.getDefault(), getContext().getString(R.string.format_date), calendar));
        time.setText(String.format(Locale.getDefault(), getContext().getString(R.string.format_time), calendar));
    }

    public Calendar getCalendar() {
        // This is the live instance, not a copy. Changing it directly does not refresh the texts
        // until setDate or setTime runs.
        return calendar;
    }

    /**
     * The month counts from 0, as in Calendar and DatePickerDialog.
     */
    public void setDate(int year, int month, int dayOfMonth) {
        // The hour and minute stay as they were. Because a Calendar is lenient by default, an
        // out-of-range day rolls over: year 2023, month 1, day 30 becomes 2 March.
        calendar.set(year, month, dayOfMonth);
        updateViews();
    }

    public void setTime(int hourOfDay, int minute) {
        // The seconds and milliseconds stay zero from init, so the value remains minute-precise.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateViews();
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public void setOnDateTimeClickListener(OnDateTimeClickListener listener) {
        this.mListener = listener;
    }

    public interface OnDateTimeClickListener {
        void onDateClicked(View v);

        void onTimeClicked(View v);
    }
}
