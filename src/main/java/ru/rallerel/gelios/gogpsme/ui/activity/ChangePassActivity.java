/*
 * Hosts the set-new-password fragment under a toolbar with an up button. When leaving by Back or
 * the up button, it asks the fragment whether the password was changed. It returns that flag to
 * the caller as a boolean under Intent.EXTRA_RETURN_RESULT, always with RESULT_OK. Progress-dialog
 * callbacks from the fragment are accepted and ignored.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.SetNewPasswordFragment;

public class ChangePassActivity extends BaseAppCompatActivity implements BaseFragment.ProgressDialogListener {

    private Toolbar toolbar;

    private SetNewPasswordFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);
        findViews();
        init();

        // A new fragment replaces the container on every onCreate, including after recreation.
        fragment = SetNewPasswordFragment.getNewInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.select_fragment, fragment)
                .commit();
    }

    /**
     * Progress requests from the fragment are ignored.
     */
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
        getSupportActionBar().setTitle(R.string.change_password_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so the result is set on both paths.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity; the fragment
        // must already exist.
        boolean isPassChanged = fragment.getPassChanged();
        final Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_RETURN_RESULT, isPassChanged);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

}
