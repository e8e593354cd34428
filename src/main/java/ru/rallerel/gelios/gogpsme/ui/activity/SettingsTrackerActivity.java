package ru.rallerel.gelios.gogpsme.ui.activity;

import androidx.fragment.app.Fragment;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.fragment.SettingsTrackerFragment;

/**
 * Settings of one tracker unit, passed as the extras "id" (long) and "name" (String): the settings
 * screen with the tracker's layout and fragment.
 */
public class SettingsTrackerActivity extends SettingsUnitActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings_tracker;
    }

    @Override
    protected Fragment newFragment(long id, String name) {
        return SettingsTrackerFragment.newInstance(id, name);
    }
}
