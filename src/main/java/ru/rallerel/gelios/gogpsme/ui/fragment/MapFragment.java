/*
 * Hosts the map screen: a child MapViewFragment draws units and geozones, while a MapPresenter
 * supplies data and calls back through the MapViewA methods. The presenter is created once in
 * onCreate and survives configuration changes because the instance is retained. onStart attaches
 * this view, loads units and zones and registers database listeners, and onStop undoes both, so
 * the two must stay paired. Focus requests from the presenter are posted to the fragment's view to
 * run on the UI thread. A marker tap opens a PopUpFragment in a child container, touching the map
 * closes it, and the last selection travels through the activity's intent extras.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.realm.RealmResults;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.osmdroid.api.IGeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.MapViewA;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.events.FocusOnItemEvent;
import ru.rallerel.gelios.utils.Utils;

public class MapFragment extends Fragment implements MapViewA, MapViewFragment.OnMarkerClickedListener {

    private Logger logger = LoggerFactory.getLogger(MapFragment.class);

    /**
     * Set by findViews in onCreateView; init, onStart, onStop, onPause and onDestroy all
     * dereference it, so the layout must contain the child fragment with that id.
     */
    MapViewFragment mapFragment;
    MapPresenter mPresenter;
    /**
     * Latest popup created by showInfo; it stays set after removal, so callers also check
     * isVisible.
     */
    PopUpFragment infoWindow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance onCreate runs only once, so the presenter is not recreated on
        // rotation.
        setRetainInstance(true);// Информация о состоянии сохраняется при изменении конфигурации
        mPresenter = new MapPresenterImpl(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_main_map, container, false);
        findViews(view);
        init();
        return view;
    }

    private void findViews(View v) {
        FragmentManager fm = getChildFragmentManager();

        mapFragment = (MapViewFragment)fm.findFragmentById(R.id.child_fragment);
    }

    private void init() {
        // Закрываем окно, если нажали куда угодно на карту
        mapFragment.mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeInfo();
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Подключаемся к презентеру
        mPresenter.onViewAttached(this);

        // Помещаем список наблюдений
        RealmResults<Unit> units = mPresenter.getUnits();
        mapFragment.showUnits(units);
        mapFragment.addUnitsListener();

        RealmResults<Geozone> geoZones = mPresenter.getGeoZone();
        mPresenter.updateZoneGroupList();
        mapFragment.showGeoZones(geoZones);
        mapFragment.addZonesListener();

        // Фокус на зону или юнит, выбранные в другой активити (как с треков или
        // списка юнитов)
        long itemIdFromAnotherActivity = getActivity().getIntent().getLongExtra(MainActivity.LAST_SELECTED_ZONE, -2);
        // The zone extra uses -2 as its none value. A requested zone is focused once and the extra
        // reset to -2, so a later onStart does not refocus it. Otherwise the last selected unit is
        // focused, and the event is posted even with the default id -1 when no unit was stored.
        if (itemIdFromAnotherActivity != -2) {
            EventBus.getDefault().post(new FocusOnItemEvent(itemIdFromAnotherActivity, FocusOnItemEvent.ItemType.ZONE));
            getActivity().getIntent().putExtra(MainActivity.LAST_SELECTED_ZONE, -2L);
        }
        else {
            itemIdFromAnotherActivity = getActivity().getIntent().getLongExtra(MainActivity.LAST_SELECTED_UNIT, -1);
            EventBus.getDefault().post(new FocusOnItemEvent(itemIdFromAnotherActivity, FocusOnItemEvent.ItemType.UNIT));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.onViewDetached();

        // Убрать слушатели на БД, на юниты
        mapFragment.removeUnitsListener();
        mapFragment.removeZonesListener();
    }

    /**
     * Left empty: units reach the map through mapFragment.showUnits in onStart, not through this
     * callback.
     */
    @Override
    public void showUnits(List<Unit> fleet) {
    }

    @Override
    public void focusUnits(List<Unit> units, boolean zoom) {
        // Вызываем в UI-потоке
        getView().post(new Runnable() {
            @Override
            public void run() {
                mapFragment.focusOnUnits(units, zoom);
            }
        });
    }

    @Override
    public void focusOnArea(double lat1, double lon1, double lat2, double lon2) {
        mapFragment.focusOnArea(lat2, lat1, lon2, lon1);
    }

    @Override
    public void focusZone(List<Geozone> zones) {
        // Вызываем в UI-потоке
        getView().post(new Runnable() {
            @Override
            public void run() {
                mapFragment.focusOnZones(zones);
            }
        });
    }

    // Вызваем фокус на мое местоположение
    @Override
    public void focusLocation() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                mapFragment.focusOnLocation();
            }
        });
    }

    @Override
    public void onMarkerClicked(Unit unit) {
        // Показать объёмное окно
        showInfo(unit);
        // Записать в интент инфу о выбранной юните
        getActivity().getIntent().putExtra(MainActivity.LAST_SELECTED_UNIT, unit.getId());
    }

    /**
     * Replacing the container's content means only one popup shows at a time; the unit id stored
     * in the arguments is what infoWindowUnitId later reads back.
     */
    public void showInfo(Unit unit) {

        Bundle bundle = new Bundle();
        bundle.putLong(PopUpFragment.UNIT_ID, unit.getId());
        bundle.putString(PopUpFragment.UNIT_NAME, unit.getName());
        infoWindow = new PopUpFragment();
        infoWindow.setArguments(bundle);

        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction()
                .disallowAddToBackStack()
                .replace(R.id.popup_fragment_m, infoWindow)
                .commit();
    }

    public void closeInfo() {

        // Removes whatever fragment the container holds, and only when infoWindow is currently
        // visible.
        if (infoWindow != null && infoWindow.isVisible()) {
            FragmentManager fm = getChildFragmentManager();
            Fragment fr = fm.findFragmentById(R.id.popup_fragment_m);
            if (fr != null) fm.beginTransaction()
                    .disallowAddToBackStack()
                    .remove(fr)
                    .commit();
        }
    }

    /**
     * Returns -2 when no popup is visible, the same none value used for the zone extra.
     */
    public long infoWindowUnitId() {
        if (infoWindow != null && infoWindow.isVisible()) {
            Bundle b = infoWindow.getArguments();
            return b.getLong(PopUpFragment.UNIT_ID);
        }
        else
            return -2;
    }

    @Override
    public boolean isInfoWindowVisible() {
        if (infoWindow != null && infoWindow.isVisible()) {
            return true;
        }
        else
            return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves zoom and map center on leaving so the map can be restored later; coordinates are
        // narrowed from double to float for storage.
        MainPrefs.INSTANCE.setMapLastZoomLevel( mapFragment.getZoomLevel() );
        IGeoPoint p = mapFragment.getCenterPoint();
        MainPrefs.INSTANCE.setMapLastPositionLat( (float)p.getLatitude() );
        MainPrefs.INSTANCE.setMapLastPositionLong( (float)p.getLongitude() );
    }

    public void sendWakeUpUnitCommand() {
        mPresenter.sendWakeUpUnitCommand();
    }

    @Override
    public void addZoneCompleted(String zoneId) {

    }

    @Override
    public void onDestroy() {
        // Ends the presenter only on final destruction, which with a retained instance does not
        // happen on rotation, and clears the touch listener that references this fragment.
        mPresenter.onStop();
        mapFragment.mapView.setOnTouchListener(null);
        super.onDestroy();
    }

    @Override
    public void showZoneGroups(List<GroupOfZone> zones) {

    }

    @Override
    public void onZoomClicked() {

    }

    @Override
    public void showCommandInQuery() {

    }

    @Override
    public void showTrack(MapPresenter.TrackSummary track) {
    }

    @Override
    public void showProgress(boolean pullToRefresh) {
    }

    @Override
    public void showError(Throwable e) {
        // A GeliosException carries an error code that Utils.errorMessage turns into text; other
        // throwables show their own message, and every path ends in a long Toast.
        if (e instanceof GeliosException) {
            showError(((GeliosException) e).getErrorCode(), e.getMessage());
        }
        else
            showError(e.getMessage());
    }

    public void showError(int errorCode, String message) {
        showError(Utils.errorMessage(getContext(), errorCode, message));
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
