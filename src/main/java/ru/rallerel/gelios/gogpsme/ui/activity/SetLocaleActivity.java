/*
 * Hosts SetLocaleFragment to edit a GoGpsLocale and returns the result when the user leaves. The
 * locale comes from the intent on first start, or from the saved state after recreation, and a new
 * fragment is built from it each time. Back and Up both set RESULT_OK with the fragment's current
 * locale.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsLocale;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.SetLocaleFragment;

public class SetLocaleActivity extends BaseAppCompatActivity implements BaseFragment.ProgressDialogListener {

    private Toolbar toolbar;

    private SetLocaleFragment fragment;

    /**
     * One key names both the intent extra and the saved-state entry for the locale.
     */
    public static final String DATA_KEY = "data";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the alarm screen's layout, which provides the toolbar and the select_fragment
        // container.
        setContentView(R.layout.activity_set_alarm);
        findViews();
        init();

        // After recreation the fragment is rebuilt from the saved locale instead of being
        // restored, and the intent value is used only when no saved value exists.
        if (savedInstanceState != null && savedInstanceState.containsKey(DATA_KEY)) {
            fragment = SetLocaleFragment.getNewInstance(savedInstanceState.getParcelable(DATA_KEY));
        } else {
            fragment = SetLocaleFragment.getNewInstance(getIntent().getParcelableExtra(DATA_KEY));
        }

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
        getSupportActionBar().setTitle(R.string.settings_locale_title);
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

        // Leaving always returns RESULT_OK with whatever locale the fragment holds at that moment.
        GoGpsLocale result = fragment.getLocale();

        Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_RETURN_RESULT, result);
        setResult(RESULT_OK, returnIntent);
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
        // Captures the current locale so onCreate can rebuild the fragment with the user's edits
        // after recreation.
        outState.putParcelable(DATA_KEY, fragment.getLocale());
        super.onSaveInstanceState(outState);
    }
}
