/*
 * Lists geozones that belong to no group and reports each selected zone id to a container
 * listener, while getIds and getNames give the container the adapter's current selection. onAttach
 * takes the listener from the parent fragment, or from the activity when there is no parent. Each
 * resume asks the presenter for ungrouped zones with an empty filter; showDataZones receives them
 * and puts a new adapter on the list. Pull-to-refresh calls onUpdateZones, and showRefreshData
 * drives the refresh spinner. Delete requests from the adapter go to the presenter.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.OrderedRealmCollection;
import io.realm.RealmList;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ExpListGroupInterface;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.SelectUnitsAndZonePresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.SelectUnitsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.SelectUnitsView;
import ru.rallerel.gelios.gogpsme.ui.adapter.SelectedAdapter;
import ru.rallerel.gelios.gogpsme.ui.adapter.ZonesAdapter;

public class SelectZonesFragment
        extends BaseFragment<SelectUnitsAndZonePresenter>
        implements SelectUnitsView, ZonesAdapter.OnUnitClicked {

    private Logger logger = LoggerFactory.getLogger(SelectZonesFragment.class);
    protected RecyclerView zoneListView;
    private SwipeRefreshLayout refreshLayoutZone;
    /**
     * Declared as a plain RecyclerView.Adapter, but onResume, getIds and getNames cast it to
     * SelectedAdapter, so any adapter stored here must implement SelectedAdapter.
     */
    protected RecyclerView.Adapter zoneAdapter;

    private SelectZonesParentListener parentListener;

    /**
     * Must be implemented by the parent fragment, or by the activity when there is no parent
     * fragment.
     */
    public interface SelectZonesParentListener {
        public void selectChanged(long zoneId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The parent fragment takes precedence over the activity; a failed cast is rethrown
            // with a message naming the required interface.
            if (getParentFragment() != null) parentListener = (SelectZonesParentListener) getParentFragment();
            else parentListener = (SelectZonesParentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("SelectZonesFragment container must implement SelectZonesParentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_unit_list, container, false);

        findViews(v);
        init(v);
        setPresenter(new SelectUnitsPresenterImpl(this));
        return v;
    }

    private void findViews(View view) {
        zoneListView = view.findViewById(R.id.expanded_list_unit);
        refreshLayoutZone = view.findViewById(R.id.swipe_refresh_unit);
    }

    private void init(View view) {
        // This screen does not use the shared list layout's footer.
        view.findViewById(R.id.footer_container).setVisibility(View.GONE);

        refreshLayoutZone.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        zoneListView.setLayoutManager(manager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(zoneListView.getContext(),
                manager.getOrientation());

        zoneListView.addItemDecoration(dividerItemDecoration);

        // An empty RealmList gives the list an adapter until the presenter delivers zones.
        zoneAdapter = new ZonesAdapter(getContext(), new RealmList<Geozone>(), this);
        zoneListView.setAdapter(zoneAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only zones without a group are requested, with an empty filter, and the current
        // adapter's filter is cleared as well.
        getItemsFromPresenter("");
        ((SelectedAdapter) zoneAdapter).setFilter("");
    }

    /**
     * Called from pull-to-refresh; the spinner is turned on and off through showRefreshData.
     */
    protected void refreshItems() {
        getPresenter().onUpdateZones();
    }

    @Override
    public void showRefreshData(Boolean start) {
        refreshLayoutZone.setRefreshing(start);
    }

    protected void getItemsFromPresenter(String filter) {
        getPresenter().onGetZonesWithoutGroup(filter);
    }

    /**
     * Although the adapter callback is named for units, the id passed here is a zone id.
     */
    @Override
    public void onUnitSelected(long zoneId) {
        parentListener.selectChanged(zoneId);
    }

    @Override
    public void enableButton(boolean b) {
        // nop
    }

    @Override
    public void onUnitDeleted(long id) {
        // Deletion is left to the presenter; this fragment does not change the list itself.
        getPresenter().deleteGeoZone(id);
    }

    @Override
    public void showData(OrderedRealmCollection<? extends ExpListGroupInterface> items) {
        // nop
    }

    @Override
    public void showDataUnits(OrderedRealmCollection<Unit> units) {
        // nop
    }

    @Override
    public void showDataZones(OrderedRealmCollection<Geozone> items) {
        // The adapter is replaced rather than updated, so getIds and getNames then read from the
        // new instance.
        zoneAdapter = new ZonesAdapter(getContext(), items, this);
        zoneListView.setAdapter(zoneAdapter);
    }

    public Set<Long> getIds() {
        return ((SelectedAdapter) zoneAdapter).getSelectedIds();
    }

    public Set<String> getNames() {
        return ((SelectedAdapter) zoneAdapter).getSelectedNames();
    }
}
