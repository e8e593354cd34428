/*
 * Presenter for the map screen: it keeps live Realm queries of the selected units and zones, loads
 * and cleans a unit's track, adds geozones and sends wake-up commands, and passes results to an
 * attachable view. Work runs as RxJava subscriptions, one field per kind, and a new request of a
 * kind cancels the previous one. Results, errors and loading state are cached in fields, so a view
 * attached later gets them replayed by onViewAttached. Focus requests arrive as EventBus events;
 * focusing one unit attaches a Realm listener that moves the map as that unit changes. onStop
 * cancels all of this and closes the Realm.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.core.util.Pair;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.LatLon;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Point;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.views.MapViewA;
import ru.rallerel.gelios.gogpsme.ui.events.FocusOnItemEvent;
import ru.rallerel.gelios.gogpsme.ui.events.UpdateMapUnitAndZoneEvent;
import ru.rallerel.gelios.gogpsme.utils.GoGpsUtils;
import ru.rallerel.gelios.gogpsme.utils.StopsHelper;
import ru.rallerel.gelios.gogpsme.utils.TripsHelper;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

@SuppressWarnings("WeakerAccess")
public class MapPresenterImpl implements MapPresenter {
    private static final Logger logger = LoggerFactory.getLogger(MapPresenterImpl.class);
    private MapViewA view;
    private Model model;
    /**
     * Subscriptions start already unsubscribed, so the "cancel previous if still running" checks
     * are safe before the first request of each kind.
     */
    private Subscription subscriptionUnitsUpdate = Subscriptions.unsubscribed();
    private Subscription subscriptionZoneUpdate = Subscriptions.unsubscribed();
    private Subscription subscriptionTrackUpdate = Subscriptions.unsubscribed();
    private Subscription addZoneSubscription = Subscriptions.unsubscribed();
    private Subscription subscriptionWakeUnits = Subscriptions.unsubscribed();
    private Subscription subscriptionZoneGroups = Subscriptions.unsubscribed();
    /**
     * Length of one track request page; with the seconds that the speed log in filterExtremePoints
     * implies, 172800 is 48 hours.
     */
    private static final int MAX_TIME_FOR_PAGE = 172800;

    String defaultGroupName = "";
    Realm rlm;
    /**
     * Live results on the presenter's own Realm: they reflect later database writes without
     * requery, and stop being valid once rlm is closed in onStop.
     */
    RealmResults<Unit> lastUnitData = null;
    RealmResults<Geozone> lastZoneData = null;
    List<GroupOfZone> lastZoneGroupsData = null;
    /**
     * Error kept while no view is attached; onViewAttached shows it once and clears it.
     */
    Throwable lastError = null;
    /**
     * Null means no load was ever started, so onViewAttached leaves the progress indicator alone.
     */
    Boolean lastLoadingState = null;
    private String newZoneId;
    /**
     * Set only when a zone was added while detached; consumed by onViewAttached together with
     * newZoneId.
     */
    boolean addZoneCompleted = false;
    /**
     * Latest summary given to the view; loadTrack's onCompleted logs its size.
     */
    TrackSummary lastTrack = null;
    Observer<Integer> mUpdatesObserver = null;
    /**
     * Starts as INIT with id -1, which focusMap turns into a first focus on units, zones or the
     * user's location.
     */
    FocusOnItemEvent mFocusOnEvent = new FocusOnItemEvent(-1L, FocusOnItemEvent.ItemType.INIT);
    Subscription focusItemTask = Subscriptions.empty();
    Unit mFocusUnit = null;
    /**
     * Attached only to mFocusUnit by focusOnUnit, so it fires for the followed unit's changes and
     * moves the map after it.
     */
    RealmChangeListener followUnitListener = new RealmChangeListener<RealmModel>() {
        @Override
        public void onChange(RealmModel realmModel) {
            Unit currentData;
            // A detached copy is given to the view so it does not hold a live object of rlm; a
            // failing copy, for example of a deleted object, is logged and the change skipped.
            try {
                currentData = rlm.copyFromRealm((Unit) realmModel);
            } catch (Exception ex) {
                logger.error("followUnitListener onChange: " + ex.getMessage());
                return;
            }
            if (!currentData.isStub()) {
                if (view != null) {
                    List<Unit> list = new ArrayList<>();
                    list.add(currentData);
                    // Passes false where focusOnUnit passes true; the map moves only when
                    // dataIsDifferent sees a new latitude.
                    if (dataIsDifferent(currentData)) {
                        view.focusUnits(list, false);
                    }
                }
            }

        }
    };

    /**
     * Must run on a thread where the default Realm may be opened, since rlm and both live queries
     * are confined to it.
     */
    public MapPresenterImpl(Context context) {
        super();
        model = ModelImpl.getInstance();
        rlm = Realm.getDefaultInstance();
        defaultGroupName = context.getResources().getString(ru.rallerel.gelios.gogpsme.R.string.default_group_name);
        // Same filter that focusOnUnit uses, so a single focused unit is always one of the units
        // shown.
        lastUnitData = rlm.where(Unit.class).equalTo("isStub", false).equalTo("isSelected", true).equalTo("isLocationValid", true).sort("name").findAll();
        lastZoneData = rlm.where(Geozone.class).equalTo("isStub", false).equalTo("isSelected", true).findAll();
        // Registration makes both onMessageEvent handlers live until onStop unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Replays every cached result to the new view; the error and the zone-added notice are
     * one-shot and cleared, the rest stay for later attachments.
     */
    @Override
    public void onViewAttached(MapViewA view) {
        this.view = view;
        if (lastError != null) {
            view.showError(lastError);
            lastError = null;
        }
        if (addZoneCompleted) {
            view.addZoneCompleted(newZoneId);
            addZoneCompleted = false;
        }
        if (lastZoneGroupsData != null) {
            view.showZoneGroups(lastZoneGroupsData);
        }
        if (lastUnitData != null) {
            view.showUnits(lastUnitData);
        }
        // A track on screen sets the focus type to NONE, so a pending INIT or UNIT focus does not
        // pull the map away from the track.
        if (lastTrack != null) {
            view.showTrack(lastTrack);
            mFocusOnEvent.setType(FocusOnItemEvent.ItemType.NONE);
        }
        if (lastLoadingState != null) {
            view.showProgress(lastLoadingState);
        }
    }


    @Override
    public void onViewDetached() {
        this.view = null;
    }

    @Override
    public RealmResults<ru.rallerel.gelios.gogpsme.mvp.model.entity.Location> getLocation() {
        return null;
    }

    @Override
    public RealmResults<LatLon> getLocation1() {
        return null;
    }

    @Override
    public RealmResults<Unit> getUnits() {
        return lastUnitData;
    }

    @Override
    public RealmResults<Geozone> getGeoZone() {
        return lastZoneData;
    }

    /**
     * Starts a refresh of zone groups in the model and ignores its results and errors; only the
     * subscription is kept for cancelling.
     */
    @Override
    public void updateZoneGroupList() {
        if (!subscriptionZoneUpdate.isUnsubscribed()) {
            subscriptionZoneUpdate.unsubscribe();
        }
        subscriptionZoneUpdate = model.updateGroupOfZone().subscribe(new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer integer) {

            }
        });
    }

    /**
     * Splits [dateFrom, dateTo] into pages, loads each from the model, cleans them and merges them
     * into one growing TrackSummary that the view gets step by step.
     */
    @Override
    public void loadTrack(final long id, final long dateFrom, final long dateTo) {
        if (!subscriptionTrackUpdate.isUnsubscribed()) {
            subscriptionTrackUpdate.unsubscribe();
        }

        List<Pair<Long, Long>> pairList = new ArrayList<>();
        long fromTimestamp = dateFrom;
        // Example: dateFrom 0, dateTo 400000 gives pages (0,172800), (172800,345600) and, after
        // the loop, (345600,400000); a range no longer than one page gives one pair.
        while (dateTo > (fromTimestamp + MAX_TIME_FOR_PAGE)) {
            pairList.add(new Pair<>(fromTimestamp, fromTimestamp + MAX_TIME_FOR_PAGE));
            fromTimestamp += MAX_TIME_FOR_PAGE;

        }
        // The last page always ends exactly at dateTo, even when dateTo is not after dateFrom.
        pairList.add(new Pair<>(fromTimestamp, dateTo));

        // Shared accumulator for all pages; each page adds its distance and time and merges its
        // points into it.
        final TrackSummary resultSummary = new TrackSummary();
        lastLoadingState = true;
        if (view != null) view.showProgress(true);
        // flatMap may run page requests at the same time and deliver them in any order, which is
        // why points are re-sorted by time after each merge.
        subscriptionTrackUpdate = Observable.from(pairList)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<Pair<Long, Long>, Observable<List<Message>>>() {
                    @Override
                    public Observable<List<Message>> call(Pair<Long, Long> page) {
                        return model.getMessages(id, page.first, page.second);
                    }
                })
                .observeOn(Schedulers.computation())
                .map(new Func1<List<Message>, List<Message>>() {
                    @Override
                    public List<Message> call(List<Message> messages) {
                        return filterZeroPoints(messages);
                    }
                })
                .map(new Func1<List<Message>, List<Message>>() {
                    @Override
                    public List<Message> call(List<Message> messages) {
                        return filterExtremePoints(messages);
                    }
                })
                .flatMap(new Func1<List<Message>, Observable<TrackSummary>>() {
                    @Override
                    public Observable<TrackSummary> call(List<Message> messages) {
                        // Distance and time are computed per page, so the gap between the last
                        // point of one page and the first point of the next is not added.
                        double distance = calculateDistance(messages);
                        long time = calculateTime(messages);
                        //concatenate data
                        if (resultSummary != null) {
                            resultSummary.setTotalDistance(resultSummary.getTotalDistance() + distance);
                            resultSummary.setTotalTime(resultSummary.getTotalTime() + time);
                            // The page's list becomes the merged list: previous points are
                            // appended to it and it replaces the summary's points.
                            messages.addAll(resultSummary.getPoints());
                            resultSummary.setPoints(messages);
                        }
                        //sort by time
                        Collections.sort(resultSummary.getPoints(), new Comparator<Message>() {
                            @Override
                            public int compare(Message o1, Message o2) {
                                return o1.getTime() > o2.getTime() ? 1 : (o1.getTime() < o2.getTime() ? -1 : 0);
                            }
                        });
                        // Stops are found on the whole sorted track, so their indices point into
                        // its points whatever page they came from.
                        StopsHelper stopsHelper = new StopsHelper(resultSummary.getPoints());
                        stopsHelper.calculate();
                        resultSummary.setStopsList(stopsHelper.getStops());
                        // The view gets a summary of its own: later pages put new lists into
                        // resultSummary and leave these unchanged.
                        return Observable.just(new TrackSummary(resultSummary.getTotalDistance(),
                                resultSummary.getTotalTime(), resultSummary.getStopsList(), resultSummary.getPoints()));
                    }
                })
                .throttleWithTimeout(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TrackSummary>() {
                    @Override
                    public void onCompleted() {
                        // Runs after the throttle has delivered its last pending summary, so the
                        // progress indicator stops after the final track update.
                        lastLoadingState = false;
                        if (view != null) {
                            view.showProgress(false);
                        }
                        logger.debug("total track points: " + lastTrack.getPoints().size());
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        lastLoadingState = false;
                        if (view != null) {
                            view.showProgress(false);
                            view.showError(e);
                        } else {
                            // Kept for the next onViewAttached when no view is attached at failure
                            // time.
                            lastError = e;
                        }

                    }

                    // throttleWithTimeout passes a summary only after 3 seconds without a newer
                    // one (or at completion), so the view gets fewer redraws of the merged track.
                    @Override
                    public void onNext(TrackSummary track) {
                        lastTrack = track;
                        if (view == null) return;
                        view.showTrack(track);
                        mFocusOnEvent.setType(FocusOnItemEvent.ItemType.NONE);
                    }
                });
    }

    /**
     * Keeps only messages whose latitude and longitude are both non-zero; a point with either
     * coordinate equal to 0 is dropped.
     */
    private List<Message> filterZeroPoints(List<Message> messages) {
        List<Message> resultList = new ArrayList<>(messages.size());
        for (Message m : messages) {
            if ((m.getPosition().getLat() != 0) && (m.getPosition().getLon() != 0)) {
                resultList.add(m);
            }
        }
        return resultList;
    }


    /**
     * Drops points whose speed to the next point reaches 55, which the debug log turns into km/h
     * by multiplying by 3.6 (55 is 198 km/h). A list of one message yields an empty list, since no
     * speed can be computed for it.
     */
    private static List<Message> filterExtremePoints(List<Message> messages) {
        float supportedSpeed = 55f;
        if (messages.size() == 0) {
            return messages;
        }
        List<Message> resultList = new ArrayList<>(messages.size());
        List<Float> speedList = new ArrayList<>(messages.size());
        Message previous = messages.get(0);
        Location previousLocation = null;
        for (Message m : messages) {
            if (previousLocation == null) {
                previousLocation = new Location("");
                previousLocation.setLatitude(m.getPosition().getLat());
                previousLocation.setLongitude(m.getPosition().getLon());
                previous = m;
                continue;
            }
            Location newPoint = new Location("");
            newPoint.setLatitude(m.getPosition().getLat());
            newPoint.setLongitude(m.getPosition().getLon());
            // Speed of the segment from the previous message to m, in distance units of
            // Location.distanceTo per unit of message time.
            float speed = previousLocation.distanceTo(newPoint) / (m.getTime() - previous.getTime());
            speedList.add(speed);
            previous = m;
            previousLocation = newPoint;
        }
        if (speedList.size() > 0) {
            // Repeats the last speed so speedList has one entry per message and speedList.get(i)
            // belongs to messages.get(i).
            speedList.add(speedList.get(speedList.size() - 1));
        }
        // Example: points A, B, C with speeds A-B 10 and B-C 80 give [10, 80, 80]; A is kept, B
        // and C are dropped because their entries are not below 55.
        for (int i = 0; i < speedList.size(); i++) {
            if (speedList.get(i) < supportedSpeed) {
                resultList.add(messages.get(i));
            }

        }
        // With more than two points left, the first one is checked again against the new second
        // point and removed if that jump is faster than 55.
        if (resultList.size() > 2) {
            Message firstMessage = resultList.get(0);
            Location firstLocation = new Location("");
            firstLocation.setLatitude(firstMessage.getPosition().getLat());
            firstLocation.setLongitude(firstMessage.getPosition().getLon());
            Message secondMessage = resultList.get(1);
            Location secondLocation = new Location("");
            secondLocation.setLatitude(secondMessage.getPosition().getLat());
            secondLocation.setLongitude(secondMessage.getPosition().getLon());
            float speed = secondLocation.distanceTo(firstLocation) / (secondMessage.getTime() - firstMessage.getTime());
            if (speed > supportedSpeed) {
                resultList.remove(0);
                logger.debug("remove first point: " + (speed * 36f / 10) + "km/h");
            }
        }
        return resultList;
    }

    /**
     * Sums Location.distanceTo between consecutive messages in list order; an empty or one-message
     * list gives 0.
     */
    private double calculateDistance(List<Message> messages) {
        Location previousLocation = null;
        double totalDistance = 0;
        for (Message message : messages) {
            Point point = message.getPosition();
            Location currentLocation = new Location("");
            currentLocation.setLatitude(point.getLat());
            currentLocation.setLongitude(point.getLon());
            if (previousLocation != null) {
                totalDistance += previousLocation.distanceTo(currentLocation);
            }
            previousLocation = currentLocation;
        }
        return totalDistance;
    }

    /**
     * Total moving time: the sum of endMovTime minus startMovTime over the trips TripsHelper
     * finds; fewer than two messages give 0.
     */
    private long calculateTime(List<Message> messages) {
        if (messages.size() <= 1) {
            return 0;
        }
        TripsHelper tripsHelper = new TripsHelper(messages);
        List<TripsHelper.Trip> trips = tripsHelper.getTrips();
        long totalTime = 0;
        for (TripsHelper.Trip trip : trips) {
            totalTime += trip.endMovTime - trip.startMovTime;
        }
        return totalTime;
    }

    /**
     * Loads all zone groups; the group with id 0 gets the localized default group name before
     * being cached and shown.
     */
    @Override
    public void getZoneGroupList() {
        lastLoadingState = true;
        if (view != null) view.showProgress(true);
        // The model is called with an empty string, and its results are handled on the main thread
        // where the view lives.
        subscriptionZoneGroups = model.getGroupOfZone("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<GroupOfZone>>() {
                    @Override
                    public void onCompleted() {
                        lastLoadingState = false;
                        if (view != null) view.showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        lastLoadingState = false;
                        if (view != null) {
                            view.showError(e);
                            view.showProgress(false);
                        } else {
                            lastError = e;
                        }
                    }

                    @Override
                    public void onNext(List<GroupOfZone> data) {
                        for (GroupOfZone z : data) {
                            if (z.getId() == 0) {
                                z.setName(defaultGroupName);
                            }
                        }
                        lastZoneGroupsData = data;
                        if (view != null) {
                            view.showZoneGroups(data);
                            // Units are shown again after the groups are set.
                            view.showUnits(lastUnitData);
                        }
                    }
                });
    }

    /**
     * Adds a geozone to a group, refreshes the group list, then adds a notification for the zone,
     * unit and group; each step starts only after the previous one emits.
     */
    @Override
    public void addNewZone(final Geozone geozone, final long groupId, final String name, final long unitId) {
        lastLoadingState = true;
        if (view != null) view.showProgress(true);
        if (!addZoneSubscription.isUnsubscribed()) {
            addZoneSubscription.unsubscribe();
        }
        addZoneSubscription = model.addGeozone(geozone, groupId)
                .flatMap(new Func1<String, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(String zoneId) {
                        // The new zone id is kept in a field because later steps and
                        // onViewAttached need it.
                        newZoneId = zoneId;
                        return model.updateGroupOfZone();
                    }
                })
                .flatMap(updated -> {
                    // The zone id arrives as a string; a value that is not a number throws here
                    // and ends the chain in onError.
                    long zoneId = Long.valueOf(newZoneId);
                    return model.addNotification(zoneId, unitId, groupId, name);

                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Runs before observeOn, on the thread the model emits on, so it opens and
                        // closes its own Realm there instead of using rlm.
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Geozone geozone = realm.where(Geozone.class).equalTo("id", Long.valueOf(newZoneId)).findFirst();
                                if (geozone != null) {
                                    geozone.setSelected(true);
                                }
                            }
                        });
                        realm.close();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                        lastLoadingState = false;
                        if (view != null) {
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        lastLoadingState = false;
                        if (view != null) {
                            view.showError(e);
                            view.showProgress(false);
                        } else {
                            lastError = e;
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Each notification result reports the new zone; without a view the flag
                        // stores it for onViewAttached.
                        if (view != null)
                            view.addZoneCompleted(newZoneId);
                        else
                            addZoneCompleted = true;
                    }
                });
    }

    /**
     * Focus step driven by the type of the last focus event: UNIT and ZONE repeat that event, INIT
     * picks the first of units, zones or the user's location.
     */
    private void focusMap() {
        switch (mFocusOnEvent.getType()) {
            case UNIT:
            case ZONE:
                if (mFocusOnEvent != null) onMessageEvent(mFocusOnEvent);
                break;
            case INIT:
                // Units win over zones; when neither exists the type becomes LOCATION instead of
                // NONE.
                if (lastUnitData.size() > 0) {
                    view.focusUnits(lastUnitData, true);
                    mFocusOnEvent.setType(FocusOnItemEvent.ItemType.NONE);
                } else if (lastZoneData.size() > 0) {
                    view.focusZone(lastZoneData);
                    mFocusOnEvent.setType(FocusOnItemEvent.ItemType.NONE);
                } else {
                    view.focusLocation();
                    mFocusOnEvent.setType(FocusOnItemEvent.ItemType.LOCATION);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Any UpdateMapUnitAndZoneEvent restarts the model's unit update on the main thread; the new
     * data reaches the map through the live lastUnitData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateMapUnitAndZoneEvent event) {
        if (!subscriptionUnitsUpdate.isUnsubscribed()) {
            subscriptionUnitsUpdate.unsubscribe();
        }
        subscriptionUnitsUpdate = model.updateUnits().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error(Log.getStackTraceString(e));
            }

            @Override
            public void onNext(Integer integer) {

            }
        });
    }

    /**
     * Each focus event first detaches the listener from the previously followed unit and cancels a
     * pending zone lookup, so only the newest request affects the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FocusOnItemEvent event) {
        if (isValid(mFocusUnit)) {
            mFocusUnit.removeChangeListener(followUnitListener);
        }
        if (!focusItemTask.isUnsubscribed()) {
            focusItemTask.unsubscribe();
        }
        mFocusOnEvent = event;
        logger.debug("focus on:" + mFocusOnEvent.getId());
        // A non-negative id focuses one item; a negative id focuses all shown units or zones of
        // that type.
        if (mFocusOnEvent.getId() >= 0) {
            switch (mFocusOnEvent.getType()) {
                case UNIT:
                    focusOnUnit(event.getId());
                    break;
                case ZONE:
                    focusOnZone(event.getId());
                    // A zone focus is done once and set to NONE, while a unit focus keeps type
                    // UNIT while it is followed.
                    mFocusOnEvent.setType(FocusOnItemEvent.ItemType.NONE);
                    break;
            }
        } else {
            switch (mFocusOnEvent.getType()) {
                case UNIT:
                    focusOnUnits();
                    break;
                case ZONE:
                    focusOnZones();
                    break;
            }
        }
    }

    /**
     * Looks the unit up with the same filter as lastUnitData, follows it with followUnitListener
     * and moves the map to a detached copy.
     */
    private void focusOnUnit(long id) {
        if (isValid(mFocusUnit)) {
            mFocusUnit.removeChangeListener(followUnitListener);
        }
        mFocusUnit = rlm.where(Unit.class)
                .equalTo("id", id)
                .equalTo("isStub", false)
                .equalTo("isSelected", true)
                .equalTo("isLocationValid", true)
                .findFirst();
        // A unit that is absent, stub, not selected or without a valid location is not followed
        // and the map is not moved.
        if (!isValid(mFocusUnit)) return;
        mFocusUnit.addChangeListener(followUnitListener);
        Unit unit = rlm.copyFromRealm(mFocusUnit);
        if (view != null) {
            List<Unit> list = new ArrayList<>();
            list.add(unit);
            view.focusUnits(list, true);
        }
    }

    private void focusOnUnits() {
        if (view != null) {
            List<Unit> list = new ArrayList<>();
            list.addAll(lastUnitData);
            view.focusUnits(list, true);
        }
    }

    private void focusOnZone(long id) {
        if (!focusItemTask.isUnsubscribed()) {
            focusItemTask.unsubscribe();
        }

        // Lookup errors are ignored, and a zone that is not found emits nothing, so the map stays
        // as it is.
        focusItemTask = getZone(id).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Geozone>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Geozone data) {
                if (view != null) {
                    List<Geozone> list = new ArrayList<>();
                    list.add(data);
                    view.focusZone(list);
                }
            }
        });
    }

    private void focusOnZones() {
        if (view != null) {
            List<Geozone> list = new ArrayList<>();
            list.addAll(lastZoneData);
            view.focusZone(list);
        }
    }

    /**
     * Requests one zone by id from the model and emits the first result, or completes with no item
     * when the list is empty.
     */
    private Observable<Geozone> getZone(long id) {
        return model.getGeozone(new Long[]{id}, "").flatMap(new Func1<List<Geozone>, Observable<Geozone>>() {
            @Override
            public Observable<Geozone> call(List<Geozone> geozones) {
                if (geozones.size() > 0) {
                    return Observable.just(geozones.get(0));
                }
                return Observable.empty();
            }
        });
    }

    @Override
    public void clearFollowingList() {
        // Only the focus type is reset; a listener on a followed unit stays attached.
        mFocusOnEvent.setType(FocusOnItemEvent.ItemType.NONE);
    }

    /**
     * Latitude of the last position the map was moved to for a followed unit; 0 until the first
     * update.
     */
    private double lastSavedMarker = 0;

    /**
     * Only the latitude is compared: a move that changes longitude alone returns false and does
     * not move the map.
     */
    private boolean dataIsDifferent(Unit unit) {
        boolean result = false;
        Double position = unit.getLastMessage().getPosition().getLat();
        if (lastSavedMarker != position) {
            lastSavedMarker = position;
            result = true;
        }
        return result;
    }

    /**
     * Builds one wake-up command per currently shown unit from its hv id and sends them all,
     * skipping when the live results are no longer usable.
     */
    @Override
    public void sendWakeUpUnitCommand() {
        if (!isValid(lastUnitData)) {
            return;
        }

        ArrayList<Observable<Boolean>> obsList = new ArrayList<>();
        for (Unit unit : lastUnitData) {
            long unitId = unit.getId();
            String hvId = unit.getHvId();
            obsList.add(model.sendCommand(unitId,
                    new CommandTemplate(unitId, GoGpsUtils.getWakeUpCommand(hvId))));
        }
        if (!subscriptionWakeUnits.isUnsubscribed()) {
            subscriptionWakeUnits.unsubscribe();
        }
        // At most 4 commands run at once; mergeDelayError lets all commands finish before a
        // failure is reported, and then the error is only logged.
        subscriptionWakeUnits = Observable.mergeDelayError(obsList, 4).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error("Wake up device" + e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    /**
     * Every subscription, the event bus registration and the unit listener are released before the
     * Realm they depend on is closed.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        if (!focusItemTask.isUnsubscribed()) {
            focusItemTask.unsubscribe();
        }
        if (isValid(mFocusUnit)) {
            mFocusUnit.removeChangeListener(followUnitListener);
        }
        if (!addZoneSubscription.isUnsubscribed()) {
            addZoneSubscription.unsubscribe();
        }
        if (!subscriptionUnitsUpdate.isUnsubscribed()) {
            subscriptionUnitsUpdate.unsubscribe();
        }
        if (!subscriptionZoneUpdate.isUnsubscribed()) {
            subscriptionZoneUpdate.unsubscribe();
        }
        if (!subscriptionTrackUpdate.isUnsubscribed()) {
            subscriptionTrackUpdate.unsubscribe();
        }
        if (!subscriptionWakeUnits.isUnsubscribed()) {
            subscriptionWakeUnits.unsubscribe();
        }
        if (!subscriptionZoneGroups.isUnsubscribed()) {
            subscriptionZoneGroups.unsubscribe();
        }
        // Closing rlm invalidates lastUnitData, lastZoneData and mFocusUnit, which is why the
        // listener is removed first.
        rlm.close();
    }



    /**
     * True only for an object still managed by Realm and not deleted; null and detached copies
     * give false.
     */
    private boolean isValid(RealmObject obj) {
        return obj != null && obj.isManaged() && obj.isValid();
    }

    private boolean isValid(RealmResults obj) {
        return obj != null && obj.isManaged() && obj.isValid();
    }

    /**
     * Applies filterExtremePoints to each list in a stream, so other code can reuse the speed
     * filter with compose.
     */
    public static class DeviationPointFilter implements Observable.Transformer<List<Message>, List<Message>> {
        @Override
        public Observable<List<Message>> call(Observable<List<Message>> observable) {
            return observable.map(new Func1<List<Message>, List<Message>>() {
                @Override
                public List<Message> call(List<Message> messages) {
                    return filterExtremePoints(messages);
                }
            });
        }
    }
}
