/*
 * Provides a bar of four toggle buttons, today, yesterday, week and more, that acts as a
 * single-choice selector. Each click checks the pressed button, unchecks the other three and then
 * tells the optional listener which one was chosen. resetSelection puts the bar back on today
 * without notifying anyone.
 */
package ru.rallerel.gelios.gogpsme.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import ru.rallerel.gelios.gogpsme.R;

public class TrackControl extends FrameLayout {
    View view;
    ToggleButton today;
    ToggleButton yesterday;
    ToggleButton week;
    ToggleButton more;
    OnTrackControlListener mListener;

    /**
     * Both constructors run init, so the buttons exist whether the view is built from code or from
     * layout XML.
     */
    public TrackControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TrackControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout to the control and returns the control
        // itself, so the lookups below search its children.
        view = LayoutInflater.from(context).inflate(R.layout.widget_track_control, this);
        today = view.findViewById(R.id.btn_today);
        yesterday = view.findViewById(R.id.btn_yesterday);
        week = view.findViewById(R.id.btn_week);
        more = view.findViewById(R.id.btn_more);

        // ToggleButton flips its own state before calling onClick, so setChecked(true) keeps a
        // button checked when it is pressed again.
        today.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                today.setChecked(true);
                yesterday.setChecked(false);
                week.setChecked(false);
                more.setChecked(false);

                // The listener is optional; with none set, a click only updates the checked
                // states.
                if (mListener != null) {
                    mListener.onTodayClicked(TrackControl.this);
                }
            }
        });

        yesterday.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                today.setChecked(false);
                yesterday.setChecked(true);
                week.setChecked(false);
                more.setChecked(false);

                if (mListener != null) {
                    mListener.onYesterdayClicked(TrackControl.this);
                }
            }
        });

        week.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                today.setChecked(false);
                yesterday.setChecked(false);
                week.setChecked(true);
                more.setChecked(false);

                if (mListener != null) {
                    mListener.onWeekClicked(TrackControl.this);
                }
            }
        });

        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                today.setChecked(false);
                yesterday.setChecked(false);
                week.setChecked(false);
                more.setChecked(true);

                if (mListener != null) {
                    mListener.onMoreClicked(TrackControl.this);
                }
            }
        });
    }

    /**
     * Checks today and clears the rest without calling the listener.
     */
    public void resetSelection() {
        today.setChecked(true);
        yesterday.setChecked(false);
        week.setChecked(false);
        more.setChecked(false);
    }

    public void setOnTrackControlListener(OnTrackControlListener listener) {
        mListener = listener;
    }

    /**
     * Each callback receives the TrackControl itself, not the pressed button.
     */
    public interface OnTrackControlListener {
        void onTodayClicked(View view);

        void onYesterdayClicked(View view);

        void onWeekClicked(View view);

        void onMoreClicked(View view);
    }
}
