/*
 * Shows the test_unit_list layout and implements MapViewFragment.OnMarkerClickedListener with
 * empty handlers, reporting the info window as always visible.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.os.Bundle;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.ui.fragment.MapViewFragment;

public class TestActiv extends BaseThemeActivity implements MapViewFragment.OnMarkerClickedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_unit_list);
        findView();
        init();
    }

    private void findView() {

    }

    private void init() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onZoomClicked() {
    }

    @Override
    public void onMarkerClicked(Unit unit) {
    }

    @Override
    public boolean isInfoWindowVisible() {
        // Returns true no matter what, so any fragment that asks sees the info window as visible.
        return true;
    }
}
