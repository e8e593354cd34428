package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.SettingsUnitFragment;

/**
 * Settings of one watch unit, passed as the extras "id" (long) and "name" (String). Leaving with
 * unsaved changes asks whether to save them first. SettingsTrackerActivity is the same screen with the
 * tracker's layout and fragment.
 */
public class SettingsUnitActivity extends BaseAppCompatActivity implements BaseFragment.ProgressDialogListener {

    public final static String UNIT_ID_KEY = "id";
    public final static String NAME_KEY = "name";
    private Toolbar toolbar;

    private Editor fragment;

    /** What this screen asks of its settings fragment (SettingsUnitFragment, SettingsTrackerFragment). */
    public interface Editor {
        void save();

        boolean isChangesSaved();

        boolean isChangesSavedInProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        findViews();
        init();

        // The fragment is created once; after recreation the restored one keeps its unsaved edits.
        if (savedInstanceState == null) {
            Fragment created = newFragment(getIntent().getLongExtra(UNIT_ID_KEY, -1),
                    getIntent().getStringExtra(NAME_KEY));
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.select_fragment, created)
                    .commit();
            fragment = (Editor) created;
        } else {
            fragment = (Editor) getSupportFragmentManager().findFragmentById(R.id.select_fragment);
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_settings_unit;
    }

    protected Fragment newFragment(long id, String name) {
        return SettingsUnitFragment.newInstance(id, name);
    }

    @Override
    public void showProgressDialog() {
    }

    @Override
    public void hideProgressDialog() {
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
    }

    private void init() {
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.settings_unit_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        fragment.save();
    }

    @Override
    public void onBackPressed() {
        // Nothing happens while a save runs; its end closes the screen.
        if (fragment.isChangesSavedInProgress()) {
            return;
        }
        // After a save the stored unit equals the edited one, so the fragment's leaving closes the screen.
        if (fragment.isChangesSaved()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_unit_save_changes_title)
                .setMessage(R.string.settings_unit_save_changes_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
