/*
 * Hosts SetAlarmFragment to edit a GoGpsAlarm that arrives in the intent, and returns the edited
 * alarm. A new fragment is built from the intent extra, or restored from saved state after
 * recreation, and placed in R.id.select_fragment. Leaving by Back or Up always sets RESULT_OK with
 * the fragment's current alarm and the id the caller passed in.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsAlarm;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.SetAlarmFragment;

public class SetAlarmActivity extends BaseAppCompatActivity implements
        BaseFragment.ProgressDialogListener {

    /**
     * ALARM_KEY carries the alarm in as a Parcelable; ID_KEY is an int that is copied unchanged
     * into the result.
     */
    public static final String ALARM_KEY = "data";
    public static final String ID_KEY = "id";

    private Toolbar toolbar;

    private SetAlarmFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);
        findViews();
        init();

        // After recreation the existing fragment is fetched under the same key onSaveInstanceState
        // uses, so edits that were made survive rotation.
        if (savedInstanceState != null) {
            fragment = (SetAlarmFragment) getSupportFragmentManager().getFragment(savedInstanceState, "myFragmentName");
        } else {
            fragment = SetAlarmFragment.getNewInstance(getIntent().getParcelableExtra(ALARM_KEY));
        }

        // replace works both for a new fragment and for the restored one that is added back.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.select_fragment, fragment)
                .commit();
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
    }

    private void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings_alarm_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // The edited alarm is taken at exit time, so any way of leaving sends back the current
        // state and never a cancel.
        GoGpsAlarm result = fragment.getNewAlarm();

        Intent alarm = new Intent();
        // Echoes the caller's id so the caller knows which alarm was edited; it falls back to 0
        // when the extra is absent.
        alarm.putExtra(ID_KEY, getIntent().getIntExtra(ID_KEY, 0));
        alarm.putExtra(Intent.EXTRA_RETURN_RESULT, result);
        setResult(RESULT_OK, alarm);
        super.onBackPressed();
    }

    @Override
    public void showProgressDialog() {

    }

    @Override
    public void hideProgressDialog() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the fragment's instance
        getSupportFragmentManager().putFragment(outState, "myFragmentName", fragment);
    }
}
