package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.util.Log;

import io.realm.Case;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.views.SelectUnitsView;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * Hands the view live Realm results, so the lists follow the stored data. The Realm is opened in
 * the constructor and closed in onStop; after that the results the view holds are invalid.
 */
public class SelectUnitsPresenterImpl implements SelectUnitsAndZonePresenter {
    private static final Logger logger = LoggerFactory.getLogger(SelectUnitsPresenterImpl.class);
    private SelectUnitsView view;
    private Model model;
    private Realm rlm;
    private Subscription subscriptionZoneUpdate = Subscriptions.unsubscribed();
    private Subscription subscriptionDelete = Subscriptions.unsubscribed();
    private String zoneFilter = "";
    private RealmResults<GroupOfZone> zoneGroups;
    // A refresh stores the zone groups asynchronously, so the zone list is queried again whenever
    // the stored groups change.
    private OrderedRealmCollectionChangeListener<RealmResults<GroupOfZone>> zoneGroupsListener =
            (groups, changeSet) -> {
                if (view != null) onGetZonesWithoutGroup(zoneFilter);
            };

    public SelectUnitsPresenterImpl(SelectUnitsView view) {
        this.view = view;
        model = ModelImpl.getInstance();
        rlm = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnits(String filter) {
        // The unit list itself is kept current by the model's refresh timer.
        RealmResults<Unit> units = rlm.where(Unit.class).equalTo("isStub", false)
                .contains("name", filter, Case.INSENSITIVE).sort("name").findAll();
        view.showDataUnits(units);
    }

    @Override
    public void onGetZonesWithoutGroup(String filter) {
        zoneFilter = filter;
        if (zoneGroups == null) {
            zoneGroups = rlm.where(GroupOfZone.class).findAll();
            zoneGroups.addChangeListener(zoneGroupsListener);
        }
        // Zones listed in any zone group are left out, except group 0, which holds the zones
        // without a group (MapPresenterImpl names it with the default group name).
        List<Long> grouped = new ArrayList<>();
        for (GroupOfZone group : zoneGroups) {
            if (group.getId() == 0) continue;
            for (Geozone zone : group.getUnits()) {
                grouped.add(zone.getId());
            }
        }
        RealmQuery<Geozone> query = rlm.where(Geozone.class).equalTo("isStub", false)
                .contains("name", filter, Case.INSENSITIVE);
        if (!grouped.isEmpty()) {
            query = query.not().in("id", grouped.toArray(new Long[0]));
        }
        view.showDataZones(query.sort("name").findAll());
    }

    @Override
    public void onUpdateZones() {
        if (!subscriptionZoneUpdate.isUnsubscribed()) {
            subscriptionZoneUpdate.unsubscribe();
        }
        view.showRefreshData(true);
        subscriptionZoneUpdate = model.updateGroupOfZone()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
                            view.showRefreshData(false);
                            // Group membership may have changed, so the list is queried again.
                            onGetZonesWithoutGroup(zoneFilter);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        if (view != null) {
                            view.showError(e);
                            view.showRefreshData(false);
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {

                    }
                });
    }

    @Override
    public void deleteGeoZone(long zoneId) {
        if (!subscriptionDelete.isUnsubscribed()) {
            subscriptionDelete.unsubscribe();
        }
        view.showRefreshData(true);
        // After the server removes the zone, reloading the zones drops it from the stored list,
        // and the list is queried again so the view's adapter loses the row.
        subscriptionDelete = model.removeGeozone(zoneId)
                .concatMap(new Func1<Boolean, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Boolean success) {
                        return model.updateGeozones();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
                            view.showRefreshData(false);
                            onGetZonesWithoutGroup(zoneFilter);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        if (view != null) {
                            view.showError(e);
                            view.showRefreshData(false);
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {

                    }
                });
    }

    @Override
    public void onStop() {
        if (!subscriptionZoneUpdate.isUnsubscribed()) {
            subscriptionZoneUpdate.unsubscribe();
        }
        if (!subscriptionDelete.isUnsubscribed()) {
            subscriptionDelete.unsubscribe();
        }
        view = null;
        if (zoneGroups != null) zoneGroups.removeChangeListener(zoneGroupsListener);
        rlm.close();
    }
}
