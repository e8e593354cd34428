/*
 * Lets the user view and edit a unit's contact list in a fragment, then returns the edited list to
 * the caller. The starting list comes from saved state if present, otherwise from the intent extra
 * under CONTACTS_KEY. The fragment also receives the ONLY_CONTACT_KEY and IS_TRACKER boolean
 * extras. On Back or up, the fragment's current list goes back as a Parcelable list under
 * Intent.EXTRA_RETURN_RESULT with RESULT_OK. The current list is also written to saved state, so
 * edits survive recreation.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsContact;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.ContactsListFragment;

public class ContactsListActivity extends BaseAppCompatActivity implements BaseFragment.ProgressDialogListener {

    /**
     * Key for the contact list, used both for the incoming intent extra and for saved state.
     */
    public final static String CONTACTS_KEY = "data";
    public final static String ONLY_CONTACT_KEY = "count";
    private Toolbar toolbar;

    private ContactsListFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);

        findViews();
        init();

        ArrayList<GoGpsContact> contactsList;
        // A saved list is preferred over the intent list, so edits made before recreation are not
        // replaced by the original input.
        if (savedInstanceState != null && savedInstanceState.containsKey(CONTACTS_KEY))
            contactsList = savedInstanceState.getParcelableArrayList(CONTACTS_KEY);
        else contactsList = getIntent().getParcelableArrayListExtra(CONTACTS_KEY);

        // Read only from the intent, defaulting to false; the same intent is available again after
        // recreation, so no saved copy is needed.
        boolean isTracker = getIntent().getBooleanExtra("IS_TRACKER", false);

        // ONLY_CONTACT_KEY is read as a boolean defaulting to false.
        fragment = ContactsListFragment.getNewInstance(
                getIntent().getBooleanExtra(ONLY_CONTACT_KEY, false),
                isTracker,
                contactsList);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.select_fragment, fragment)
                .commit();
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
        getSupportActionBar().setTitle(R.string.settings_unit_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so the edited list is returned on both paths.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even when nothing changed; the caller receives the full current list
        // either way.
        ArrayList<GoGpsContact> contactsList = fragment.getContacts();
        final Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra(Intent.EXTRA_RETURN_RESULT, contactsList);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Needs the fragment created in onCreate; saves the live list, not the one the activity
        // started with.
        outState.putParcelableArrayList(CONTACTS_KEY, fragment.getContacts());
        super.onSaveInstanceState(outState);
    }
}
