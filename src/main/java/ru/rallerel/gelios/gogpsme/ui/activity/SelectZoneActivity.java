/*
 * Hosts SelectZonesFragment, which is declared in the layout, and returns the chosen geozone id to
 * the caller. Each onStart looks up the fragment and queries Realm to decide whether the add
 * action may open AddGeozoneActivity or must show a dialog about the pro version. The fragment
 * reports a selection through selectChanged, which sets the result and closes the screen.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import io.realm.Realm;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.SelectZonesFragment;

public class SelectZoneActivity extends BaseAppCompatActivity implements
        BaseFragment.ProgressDialogListener, SelectZonesFragment.SelectZonesParentListener {

    /**
     * Result extra key for the selected geozone id, which is stored as a long.
     */
    public static final String SELECTED_IDS_KEY = "ids";
    /**
     * Request code for AddGeozoneActivity; onActivityResult checks for it so the creation result
     * is not passed to super.
     */
    static int CREATE_ZONE_REQUEST_CODE = 33;

    /**
     * Recomputed on every onStart, so adding units or geozones elsewhere changes the answer the
     * next time this screen becomes visible.
     */
    boolean canCreateNewZone = false;

    private Toolbar toolbar;

    private SelectZonesFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_zone);

        findViews();
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment comes from the layout, not from a transaction; the reference is held only
        // between onStart and onStop.
        fragment = (SelectZonesFragment) getSupportFragmentManager().findFragmentById(R.id.select_fragment);

        Realm realm = Realm.getDefaultInstance();
        // Counts only units that are neither stubs nor free.
        boolean hasUnits = realm.where(Unit.class).equalTo("isStub", false).equalTo("isFree", false).count() > 0;
        boolean hasGeozones = realm.where(Geozone.class).equalTo("isStub", false).count() >= 1;
        // The Realm instance is opened and closed within this method, so no Realm objects outlive
        // it.
        realm.close();

        // Creation is allowed if a counted unit exists or no real geozone exists yet. For example,
        // with no counted units and one geozone it is false and the pro dialog appears; with no
        // units and no geozones it is true.
        canCreateNewZone = hasUnits || !hasGeozones;
    }

    @Override
    protected void onStop() {
        super.onStop();

        fragment = null;
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
    }

    private void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.analytic_select_zone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_add menu provides the action_add item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    private void createNewGeozone() {

        if (canCreateNewZone) {

            startActivityForResult(new Intent(getApplicationContext(), AddGeozoneActivity.class),
                                   CREATE_ZONE_REQUEST_CODE);
        } else {
            showOnlyProVersionDialog();
        }
    }


    private void showOnlyProVersionDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.content_dialog_only_for_pro, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);

        // The positive button has an empty handler, so pressing it only dismisses the dialog.
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The negative button opens the pro version link from string resources.
        builder.setNegativeButton(R.string.more_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showUrl(R.string.profile_pro_version_link);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showUrl(int urlId) {
        showUrl(getString(urlId));
    }

    private void showUrl(String url) {
        // ACTION_VIEW with the parsed URI lets the system pick an app to open the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        startActivity(browserIntent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results of the zone creation screen are ignored
        if (requestCode != CREATE_ZONE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The ProgressDialogListener callbacks have empty bodies here, so the fragment's progress
     * requests show nothing.
     */
    @Override
    public void showProgressDialog() {

    }

    @Override
    public void hideProgressDialog() {

    }

    @Override
    public void selectChanged(long id) {
        // Puts the same id under two keys, SELECTED_IDS_KEY and EXTRA_RETURN_RESULT, so callers
        // can read either one.
        Bundle extras = new Bundle();
        extras.putLong(SELECTED_IDS_KEY, id);
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_RETURN_RESULT, id);
        result.putExtras(extras);
        setResult(RESULT_OK, result);
        // Closes the screen right away, so one selection ends the activity with RESULT_OK.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home check has no return, so the item id is also compared with action_add and then
        // passed to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.action_add) {
            createNewGeozone();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
