package ru.rallerel.gelios.gogpsme.ui.custom_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Button;

/**
 * A button with three states, each drawn through the drawable level of its compound drawables.
 */
public class MultiStateButton extends Button {

    /**
     * The ordinal is used as the drawable level: NONE 0, SEMI 1, FULL 2. Reordering these
     * constants changes which image is shown.
     */
    public enum States {NONE, SEMI, FULL}

    private States mState = States.NONE;

    public MultiStateButton(Context context) {
        super(context);
    }

    public MultiStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiStateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setStateSilent(States state) { //set state and set icon state with no triggering
        mState = state;

        // Covers all four compound drawable slots. Empty slots are null and skipped.
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) drawable.setLevel(state.ordinal());
        }
    }

    public void setState(States state) {
        mState = state;

        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) drawable.setLevel(state.ordinal());
        }

        // Guards against re-entry. If the listener calls setState, the state and icon still
        // update, but the listener is not invoked again recursively.
        if (mBroadcasting) {
            return;
        }

        mBroadcasting = true;
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onCheckedChanged(this, state);
        }
        mBroadcasting = false;

    }

    public States getState() {
        return mState;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means an OnClickListener already sees the new state.
        toggle();

        final boolean handled = super.performClick();
        if (!handled) {
            // View only makes a sound effect if the onClickListener was
            // called, so we'll need to make one here instead.
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        return handled;
    }

    /**
     * Interface definition for a callback to be invoked when the
     * state of this button changed.
     */
    public static interface OnStateChangeListener {

        void onCheckedChanged(MultiStateButton view, States checkedState);
    }

    private boolean mBroadcasting;
    private OnStateChangeListener mOnStateChangeListener;

    /**
     * FULL goes to NONE, and NONE or SEMI go to FULL. SEMI is reached only through setState or
     * setStateSilent.
     */
    public void toggle() {
        if (mState == States.FULL) {
            setState(States.NONE);
        } else {
            setState(States.FULL);
        }
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

}
