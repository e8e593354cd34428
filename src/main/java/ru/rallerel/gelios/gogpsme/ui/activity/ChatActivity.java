/*
 * Opens a chat fragment for one unit under a toolbar with an up button. The unit id and hardware
 * id come from the saved-state bundle when it holds the id key, and otherwise from the launching
 * intent's extras. A new fragment is built from these values on every onCreate. Back, saving state
 * and destroy only call the superclass, so no result is returned to the caller. Progress-dialog
 * callbacks are accepted and ignored.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.ChatFragment;

public class ChatActivity extends BaseAppCompatActivity implements BaseFragment.ProgressDialogListener {

    /**
     * Intent extra keys a caller must use to pass the unit id and hardware id.
     */
    public final static String UNIT_ID_KEY = "id";
    public final static String UNIT_HWID_KEY= "hwid";
    private Toolbar toolbar;

    private ChatFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);

        findViews();
        init();

        long unitId;
        String unitHWID;
        // The bundle is used only when it contains UNIT_ID_KEY; otherwise the intent extras are
        // read.
        if (savedInstanceState != null && savedInstanceState.containsKey(UNIT_ID_KEY)){
            unitId = savedInstanceState.getLong(UNIT_ID_KEY);
            unitHWID = savedInstanceState.getString(UNIT_HWID_KEY);
        }
        else {
            // The id defaults to -1 when the extra is missing, and the hardware id is then null.
            unitId = getIntent().getLongExtra(UNIT_ID_KEY, -1);
            unitHWID = getIntent().getStringExtra(UNIT_HWID_KEY);
        }

        // The fragment is rebuilt on every creation and replaces any fragment already in the
        // container.
        fragment = ChatFragment.getNewInstance(unitId, unitHWID);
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
        getSupportActionBar().setTitle(R.string.chat_unit_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Plain delegation with no result set, so the caller sees the default result.
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
