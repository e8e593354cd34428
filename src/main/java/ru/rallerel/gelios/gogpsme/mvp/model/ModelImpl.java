/*
 * Acts as the app's data layer: it fetches profile, units, groups, geozones and other data through
 * ApiHelper, keeps units, groups and zones in Realm, and returns results as RxJava observables.
 * Unit loading runs on one long-lived published pipeline: updateUnits and an automatic-update
 * timer push ticks into unitUpdatePublisher, the pipeline loads all unit pages, saves them through
 * SaveNewUnits and reports percent progress on unitSourcePublisher. A gate flag lets only one unit
 * load run at a time, and a failed pipeline is rebuilt on the next tick or updateUnits call. The
 * unit, group, zone group and geozone refreshes stamp rows with the refresh start time and, once
 * complete, delete rows with an older stamp, which removes objects the server did not return. The
 * Realm read methods copy rows out before closing Realm, so callers get objects that stay usable
 * after the close.
 */
package ru.rallerel.gelios.gogpsme.mvp.model;

import androidx.core.util.Pair;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Cmd;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.DriverQualityResult;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GraphData;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Group;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ReportTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.SensorInfo;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class ModelImpl implements Model {
    /**
     * Lazily created by getInstance; the constructor starts the unit pipeline and the timer, so
     * the first getInstance call triggers an initial unit load.
     */
    private static ModelImpl instance;
    private static final Logger logger = LoggerFactory.getLogger(ModelImpl.class);

    /**
     * Shared by every method for server calls; it is built with the singleton ApiModule and
     * LoginManagerImpl.
     */
    private ApiHelper apiHelper = new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance());

    /**
     * Recreated on each intervalChanged call after the old one is unsubscribed; nothing else in
     * this class adds subscriptions to it.
     */
    private CompositeSubscription unitIntervalUpdateSub = new CompositeSubscription();

    /**
     * Hot unit-loading pipeline built by createUnitProviderObservable; it stays connected until it
     * is rebuilt or it terminates with an error.
     */
    private ConnectableObservable<Integer> unitProviderObservable = null;
    /**
     * Published interval that feeds unitUpdatePublisher while automatic updates are on; null when
     * they are off.
     */
    private ConnectableObservable<Long> unitTimerObservable = null;
    /**
     * Set by the outer error handler once the unit pipeline has terminated; updateUnits and each
     * timer tick check it and rebuild the pipeline before sending a tick.
     */
    private boolean unitProviderObservableError = false;
    /**
     * Reset at the start of each unit load and set when any page request fails; a set flag stops
     * the completion step from deleting units, because a failed page yields an empty list and its
     * units would carry an old stamp.
     */
    private boolean unitProviderObservablePageError = false;

    /**
     * Progress channel handed to updateUnits callers: it receives a percent per page, then
     * completes or errors when a load ends, and updateUnits replaces it once it has terminated.
     */
    private volatile PublishSubject<Integer> unitSourcePublisher = PublishSubject.create();
    /**
     * Trigger channel merged into the unit pipeline; each value asks for one full unit load.
     */
    private volatile PublishSubject<Long> unitUpdatePublisher = PublishSubject.create();
    /**
     * Gate for the unit pipeline: the filter closes it when a load starts and the load's
     * completion or error reopens it, so ticks that arrive during a load are dropped rather than
     * queued.
     */
    private volatile boolean unitLoadAllowed = true;

    /**
     * Transformer applied to each page of units before progress is reported: it first reads
     * battery and step values from the last message params, then merges the page into Realm while
     * keeping locally held fields of newer stored rows.
     */
    class SaveNewUnits implements Observable.Transformer<Pair<Integer, List<Unit>>, Pair<Integer, List<Unit>>> {
        @Override
        public Observable<Pair<Integer, List<Unit>>> call(Observable<Pair<Integer, List<Unit>>> pages) {
            return pages
                    .observeOn(Schedulers.computation())
                    .doOnNext(unitsPair -> {
                        // Params are a semicolon-separated list of name:value pairs; for
                        // "gps:1;bat:87;x:2" the match is ";bat:87;", removing semicolons gives
                        // "bat:87" and the split yields 87.
                        for(Unit unit : unitsPair.second) {
                            if (unit.getLastMessage() != null) {
                                String params = unit.getLastMessage().getParams();
                                if (params != null) {
                                    // The pattern accepts an empty number, as in "bat:;", which
                                    // splits to a single element, so par[1] throws and the catch
                                    // leaves the battery unchanged; a number too large for Integer
                                    // fails the same way.
                                    Pattern p = Pattern.compile("(^|;)(bat:)[0-9]*(;|$)", Pattern.CASE_INSENSITIVE);
                                    Matcher m = p.matcher(params);
                                    if (m.find()) {
                                        String[] par = params.substring(m.start(), m.end()).replace(";","").split(":");
                                        try {
                                            unit.setBattery(Integer.valueOf(par[1]));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // Same parsing as for the battery, for the step counter read
                                    // as a Long.
                                    p = Pattern.compile("(^|;)(step:)[0-9]*(;|$)", Pattern.CASE_INSENSITIVE);
                                    m = p.matcher(params);
                                    if (m.find()) {
                                        String[] par = params.substring(m.start(), m.end()).replace(";", "").split(":");
                                        try {
                                            unit.setStepsCounter(Long.valueOf(par[1]));
                                        } catch (Exception ignored) {
                                        }
                                    }

                                }
                            }
                        }
                    })
                    .doOnNext(unitsPair -> {
                        // Runs on the computation thread, so a Realm instance is opened and closed
                        // inside this step rather than shared with other threads.
                        final List<Unit> units = unitsPair.second;
                        final Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(r -> {
                            try {
                                for (int i = 0; i < units.size(); i++) {
                                    final Unit newUnit = units.get(i);
                                    // The unit id is the key that matches the incoming unit to a
                                    // stored row.
                                    Unit storedUnit = r.where(Unit.class).equalTo("id", newUnit.getId()).findFirst();
                                    if (storedUnit != null) {
                                        // A stored row with an equal or newer stamp was written by
                                        // a load that started no earlier, so this page's copy is
                                        // skipped.
                                        if (storedUnit.getLoadTimeStamp() < newUnit.getLoadTimeStamp()) { // if data new, then save
                                            //save different fields
                                            if (newUnit.getDriverName() == null) {
                                                newUnit.setDriverName(storedUnit.getDriverName());
                                            }
                                            if (newUnit.getDriverPhone() == null) {
                                                newUnit.setDriverPhone(storedUnit.getDriverPhone());
                                            }
                                            if (newUnit.getBattery() == null)
                                                newUnit.setBattery(storedUnit.getBattery());
                                            newUnit.setSelected(storedUnit.isSelected());
                                            newUnit.setPhoto(storedUnit.getPhoto());
                                            newUnit.setNewMsgCounter(storedUnit.getNewMsgCounter());
                                            newUnit.setLastChatTimestamp(storedUnit.getLastChatTimestamp());

                                            // cleanUp runs on the old managed row before it is
                                            // replaced.
                                            storedUnit.cleanUp();
                                            r.copyToRealmOrUpdate(newUnit);
                                        }
                                    } else {
                                        // A unit seen for the first time gets its chat timestamp
                                        // set to the load time in seconds, since load stamps are
                                        // in milliseconds; 1700000000123 ms becomes 1700000000.
                                        newUnit.setLastChatTimestamp(newUnit.getLoadTimeStamp() / 1000);
                                        r.copyToRealmOrUpdate(newUnit);
                                    }
                                }
                            } catch (Exception ignored) { }
                        });
                        realm.close();
                    });
        }
    }

    /**
     * The provider is built before intervalChanged runs, because the timer's first tick, fired at
     * once with zero delay, pushes into unitUpdatePublisher which the provider already listens to.
     */
    private ModelImpl() {
        this.createUnitProviderObservable();
        intervalChanged();
    }

    /**
     * No locking is used, so the single-instance rule relies on this being called from one thread.
     */
    public static ModelImpl getInstance(){
        if (instance == null){
            instance = new ModelImpl();
        }
        return instance;
    }


    @Override
    public Observable<User> updateProfile() {
        // Gets the user record first, because the balance request needs the user's id, then stores
        // the balance on the same object before it is emitted.
        return apiHelper.getUserInfo().flatMap(user -> { // the balance comes from a separate server call
            return apiHelper.getUserBalance(user.getId()).map(balance -> {
                user.setBalance(balance);
                return user;
            });
        }).doOnNext(user -> {
            Realm r = Realm.getDefaultInstance();
            r.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(user);
                }
            });
            r.close();
        });
    }

    @Override
    public Observable<Boolean> changePassword(String oldPass, String newPass) {
        // The old password is checked against the one kept by LoginManagerImpl, so a mismatch
        // fails at once with GeliosException code 3 and no server call.
        String pswd = LoginManagerImpl.getInstance().getPassword();
        if (!pswd.equals(oldPass)) {
            return Observable.error(new GeliosException(3,"incorrect password"));
        } else {
            // The locally kept password is only replaced after the server emits a result for the
            // change.
            return apiHelper.changePass(newPass).doOnNext(o -> LoginManagerImpl.getInstance().setNewPass(newPass));
        }
    }

    @Override
    public Observable<Unit> getUnit(long unitId){
        // Wrapping the read in a flatMap over just(1) defers it until subscription and runs it on
        // the computation scheduler instead of the caller's thread.
        return Observable.just(1).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).flatMap(new Func1<Integer, Observable<Unit>>() {
            @Override
            public Observable<Unit> call(Integer o) {
                Realm realm = Realm.getDefaultInstance();
                // copyFromRealm detaches the unit so it can still be read after this Realm
                // instance is closed on the next line.
                Unit unit = realm.copyFromRealm(realm.where(Unit.class).equalTo("id", unitId).findFirst());
                realm.close();
                return Observable.just(unit);
            }
        });
    }

    @Override
    public Observable<Unit> updateUnit(long unitId){
        // The timestamp is taken when the chain is subscribed and becomes this unit's load stamp,
        // so it is compared with stamps written by bulk loads.
        return Observable.just(System.currentTimeMillis()).flatMap(new Func1<Long, Observable<Unit>>() {
            @Override
            public Observable<Unit> call(Long timeStamp) {
                Realm realm = Realm.getDefaultInstance();
                // Without a stored User the request is made as restricted.
                User user = realm.where(User.class).findFirst();
                boolean restricted=true;
                if (user!=null) restricted = user.isRestricted();
                realm.close();
                return ModelImpl.this.apiHelper.getUnit(unitId, restricted)
                        .observeOn(Schedulers.io())
                        .doOnNext(unit -> {
                            // Same battery and step parsing as SaveNewUnits, so a unit loaded
                            // alone gets these values as well.
                            if (unit.getLastMessage() != null) {
                                String params = unit.getLastMessage().getParams();
                                apiHelper.sendLastMsgParams(params);
                                if (params != null) {
                                    Pattern p = Pattern.compile("(^|;)(bat:)[0-9]*(;|$)", Pattern.CASE_INSENSITIVE);
                                    Matcher m = p.matcher(params);
                                    if (m.find()) {
                                        String[] par = params.substring(m.start(), m.end()).replace(";","").split(":");
                                        try {
                                            unit.setBattery(Integer.valueOf(par[1]));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    p = Pattern.compile("(^|;)(step:)[0-9]*(;|$)", Pattern.CASE_INSENSITIVE);
                                    m = p.matcher(params);
                                    if (m.find()) {
                                        String[] par = params.substring(m.start(), m.end()).replace(";","").split(":");
                                        try {
                                            unit.setStepsCounter(Long.valueOf(par[1]));
                                        } catch (Exception ignored) {
                                        }
                                    }

                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Action1<Unit>() {
                            @Override
                            public void call(Unit unit) {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                Unit storedUnit = realm.where(Unit.class).equalTo("id",unit.getId()).findFirst();
                                // The stamp never moves backwards: if a stored row has stamp 1000
                                // and this request started at 900, the unit keeps 1000, so a later
                                // cleanup with a stamp between the two does not delete it.
                                if ((storedUnit!= null) && (storedUnit.getLoadTimeStamp() >= timeStamp)) {
                                    unit.setLoadTimeStamp(storedUnit.getLoadTimeStamp());
                                } else {
                                    unit.setLoadTimeStamp(timeStamp);
                                }
                                // Photo, chat counters and selection are device-side fields, so
                                // they are carried over from the stored row; unlike SaveNewUnits,
                                // the new data is written whatever the stored stamp.
                                if (storedUnit!=null) {
                                    unit.setPhoto(storedUnit.getPhoto());
                                    unit.setNewMsgCounter(storedUnit.getNewMsgCounter());
                                    unit.setLastChatTimestamp(storedUnit.getLastChatTimestamp());
                                    unit.setSelected(storedUnit.isSelected());
                                    if (unit.getBattery() == null) {
                                        unit.setBattery(storedUnit.getBattery());
                                    }
                                    storedUnit.cleanUp();
                                } else {
                                    // First-time unit: its chat timestamp starts at the request
                                    // time in seconds.
                                    unit.setLastChatTimestamp(timeStamp / 1000);
                                }
                                realm.copyToRealmOrUpdate(unit);
                                realm.commitTransaction();
                                realm.close();
                            }
                        });
            }
        });
    }

    /**
     * The Realm read happens at call time on the caller's thread; subscribeOn only moves the
     * emission of the already copied group.
     */
    public Observable<Group> getGroup(long groupId) {
        Realm realm = Realm.getDefaultInstance();
        Group group = realm.copyFromRealm(realm.where(Group.class).equalTo("id", groupId).findFirst());
        realm.close();
        return Observable.just(group).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<List<Group>> updateGroups() {
        logger.debug("updateGroups");
        // The group refresh stamp is taken at subscription, before the server request starts.
        return Observable.just(System.currentTimeMillis()).flatMap(new Func1<Long, Observable<List<Group>>>() {
            @Override
            public Observable<List<Group>> call(Long timeStamp) {
                return apiHelper.getGroupsFromServer()

                        .observeOn(Schedulers.computation())
                        .doOnNext(new Action1<List<Group>>() {
                            @Override
                            public void call(List<Group> groups) {
                                logger.debug("getGroupsFromServer loaded=" + groups.size());
                                Realm realm = Realm.getDefaultInstance();
                                // The select-all preference decides the selection state of units
                                // the device has not seen before; units already stored keep their
                                // own state.
                                boolean selected = MainPrefs.INSTANCE.getSelectAllUnits();

                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // Each group's unit list is rebuilt so that units already
                                        // in Realm are referenced by their stored rows and only
                                        // unknown units are copied in as new.
                                        for (Group group:groups) {
                                            group.setLoadTimeStamp(timeStamp);
                                            List<Unit> units = group.getUnits();
                                            RealmList<Unit> list = new RealmList<>();
                                            for(Unit unit: units) {
                                                Unit storedUnit = realm.where(Unit.class).equalTo("id",unit.getId()).findFirst();
                                                if (storedUnit == null) {
                                                    unit.setSelected(selected);
                                                    list.add(unit);
                                                    // New units get the refresh time in seconds as their
                                                    // chat timestamp, as the unit loaders do.
                                                    unit.setLastChatTimestamp(timeStamp / 1000);
                                                } else {
                                                    list.add(storedUnit);
                                                }
                                            }
                                            group.setUnits(list);
                                        }
                                        // Saving the groups also writes the new units placed in
                                        // their lists.
                                        realm.copyToRealmOrUpdate(groups);
                                    }
                                });
                                realm.close();
                            }
                        })
                        .doOnCompleted(new Action0() {
                            // delete groups missing from this load
                            @Override
                            public void call() {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                // Only Group rows are deleted here; units that belonged to a
                                // removed group stay in Realm until a unit load cleans them up.
                                realm.where(Group.class).lessThan("loadTimeStamp", timeStamp).findAll().deleteAllFromRealm();
                                realm.commitTransaction();
                                realm.close();
                            }
                        })
                        .doOnError(throwable -> {
                        });
            }
        });
    }

    @Override
    public Observable<Integer> updateGroupsAndUnits() {
        // Collects every emitted group list into the first list, then starts one unit load only
        // after the group refresh completes, so group membership is saved before unit details are
        // merged; an empty group stream gives reduce nothing to combine and ends with an error.
        return updateGroups().reduce(new Func2<List<Group>, List<Group>, List<Group>>() {
            @Override
            public List<Group> call(List<Group> objects, List<Group> objects2) {
                objects.addAll(objects2);
                return objects;
            }
        }).flatMap(new Func1<List<Group>, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(List<Group> groups) {
                return updateUnits();
            }
        });
    }

    @Override
    public Observable<Integer> updateUnits() {
        // A subject that has completed or failed would deliver nothing more, so a fresh one is
        // made for this load.
        if (unitSourcePublisher.hasCompleted() || unitSourcePublisher.hasThrowable()) {
            unitSourcePublisher = PublishSubject.create();
        }
        // A terminated pipeline would ignore the trigger, so it is rebuilt first.
        if (unitProviderObservableError) {
            createUnitProviderObservable();
        }
        // If a load is already running the gate drops this tick and the caller gets the progress
        // of the load in progress.
        unitUpdatePublisher.onNext(1L);
        // The subject is returned after the tick is sent; the load runs on the computation
        // scheduler, so the caller subscribes on a hot source and only sees values emitted after
        // subscribing.
        return unitSourcePublisher;
    }

    /**
     * Call after the automatic-update setting or refresh interval changes: it stops any running
     * timer and, if updates are on, starts a new one.
     */
    public void intervalChanged() {
        if (unitIntervalUpdateSub != null) {
            unitIntervalUpdateSub.unsubscribe();
        }
        unitIntervalUpdateSub = new CompositeSubscription();
        // Calling connect on the old published timer and unsubscribing the returned subscription
        // tears down its connection, so two timers never push ticks at once.
        if (unitTimerObservable != null) unitTimerObservable.connect().unsubscribe();

        if (MainPrefs.INSTANCE.getAutomaticUpdate()) {
            // Zero initial delay gives one tick right away, then one every refresh interval in
            // seconds; with 30 seconds ticks come at 0, 30, 60 and so on.
            unitTimerObservable = Observable.interval(0L,MainPrefs.INSTANCE.getRefreshInterval(),TimeUnit.SECONDS, Schedulers.computation())
                    .doOnNext(aLong -> {
                        if (unitProviderObservableError) {
                            createUnitProviderObservable();
                        }
                        unitUpdatePublisher.onNext(aLong);
                    }).publish();
            unitTimerObservable.connect();
            unitTimerObservable.subscribe(new Observer<Long>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Long aLong) {
                }
            });
        } else {
            unitTimerObservable = null;
        }
    }

    /**
     * Synchronized because it is called from the constructor, updateUnits and the timer thread,
     * and two rebuilds must not run interleaved.
     */
    private synchronized void createUnitProviderObservable() {
        // A pipeline being replaced is disconnected and its flags are reset, so the new one starts
        // with an open gate and no error.
        if (unitProviderObservable != null){
            unitProviderObservableError = false;
            unitProviderObservable.connect().unsubscribe();
            unitLoadAllowed = true;
        }
        // The leading just(1L) makes the new pipeline start a load as soon as it is connected, in
        // addition to the loads asked for later through unitUpdatePublisher.
        unitProviderObservable = Observable.just(1L)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .mergeWith(unitUpdatePublisher)
                .filter(aLong -> {
                    // Only one trigger passes until the gate is reopened by the load's completion
                    // or error handler.
                    if (unitLoadAllowed) {
                        unitLoadAllowed = false;
                        return true;
                    } else {
                        return false;
                    }
                })
                .observeOn(Schedulers.computation())
                .concatMap(aLong ->
                        Observable.just(System.currentTimeMillis())
                                .concatMap(new Func1<Long, Observable<Integer>>() {
                                    @Override
                                    public Observable<Integer> call(Long timeStamp) {
                                        // The page-error flag is cleared for each load so an
                                        // earlier failure does not block this load's cleanup.
                                        unitProviderObservablePageError = false;
                                        Realm realm = Realm.getDefaultInstance();
                                        User user = realm.where(User.class).findFirst();
                                        boolean restricted=true;
                                        // As in updateUnit, a missing User row means the pages are
                                        // requested as restricted.
                                        if (user!=null) restricted = user.isRestricted();
                                        realm.close();
                                        return updateUnitsPage(restricted)
                                                // set timeStamp for all return Units
                                                .map(new Func1<Pair<Integer, List<Unit>>, Pair<Integer, List<Unit>>>() {
                                                    @Override
                                                    public Pair<Integer, List<Unit>> call(Pair<Integer, List<Unit>> unitsPair) {
                                                        // Every unit of this load gets the same stamp, which
                                                        // SaveNewUnits compares against stored rows and the
                                                        // completion step uses to find units the server no
                                                        // longer returns.
                                                        for(Unit unit:unitsPair.second) unit.setLoadTimeStamp(timeStamp);
                                                        return unitsPair;
                                                    }
                                                })
                                                // save units to realm
                                                // if data new than parametr loadTimeStamp, then discard data
                                                .compose(new SaveNewUnits())
                                                .map(new Func1<Pair<Integer, List<Unit>>, Integer>() {
                                                    @Override
                                                    public Integer call(Pair<Integer, List<Unit>> unitPartResult) {
                                                        // Only the percent part of the page result goes on;
                                                        // the units themselves are already saved.
                                                        return unitPartResult.first;
                                                    }
                                                })
                                                .doOnNext(new Action1<Integer>() {
                                                    @Override
                                                    public void call(Integer progress) {
                                                        logger.debug("unitProviderObservable: progress " + progress);
                                                        // Every page's percent reaches the subject, because
                                                        // this step runs before the throttle below.
                                                        unitSourcePublisher.onNext(progress);
                                                    }
                                                })
                                                .doOnError(new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable throwable) {
                                                        // Reopening the gate here lets later ticks start a
                                                        // new load after a failure.
                                                        unitLoadAllowed = true;
                                                        unitSourcePublisher.onError(throwable);
                                                        logger.debug("unitProviderObservable: error" + throwable.getMessage());
                                                    }
                                                })
                                                .doOnCompleted(new Action0() {
                                                    @Override
                                                    public void call() {
                                                        unitLoadAllowed = true;
                                                        logger.debug("unitProviderObservable: complete");
                                                        // When no page failed, every unit the server
                                                        // returned now carries this load's stamp, so rows
                                                        // with an older stamp are the ones to remove.
                                                        if (!unitProviderObservablePageError) { //cleanup not exist units
                                                            Realm r1 = Realm.getDefaultInstance();
                                                            r1.executeTransaction(new Realm.Transaction() {
                                                                @Override
                                                                public void execute(Realm realm) {
                                                                    RealmResults<Unit> temp = realm.where(Unit.class).lessThan("loadTimeStamp", timeStamp).findAll();
                                                                    logger.debug("dell "+temp.size());
                                                                    logger.debug("dell t "+String.valueOf(timeStamp));
                                                                    // cleanUp runs on each row before the bulk delete
                                                                    // removes them.
                                                                    for(Unit unit:temp) {
                                                                        unit.cleanUp();
                                                                    }
                                                                    temp.deleteAllFromRealm();
                                                                }
                                                            });
                                                            r1.close();
                                                        }
                                                        unitSourcePublisher.onCompleted();
                                                    }
                                                })
                                                .throttleFirst(3,TimeUnit.SECONDS);
                                    }
                                }).retry(3))
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Reached only after the retries are exhausted; the published stream then
                        // ends, so the error flag makes the next updateUnits call or tick build a
                        // new pipeline.
                        logger.debug("unitProviderObservable2: error" + throwable.getMessage());
                        unitLoadAllowed = true;
                        unitProviderObservableError = true;
                    }
                })
                .publish();
        unitProviderObservable.connect();
    }

    /**
     * Splits the unit list into pages of 100 and loads them one after another, pairing each page
     * with the percent of the whole load done once it is in.
     */
    private Observable<Pair<Integer,List<Unit>>> updateUnitsPage(final boolean freeAccount) {
        return apiHelper.getUnitsCount().flatMap(unitCount -> {
            final int loadCount = 100;
            int temp;
            // The page count is count / 100 + 1 for 100 or more units: 250 units give 3 pages and
            // 200 units also give 3, the last one requested past the end; fewer than 100 gives a
            // single page.
            if (unitCount >= loadCount) {
                temp = unitCount / loadCount + 1;
            } else {
                temp = 1;
            }
            final int iterations = temp;
            // Pages are numbered from 1 and concatMap keeps them in order, so progress only rises.
            return Observable.range(1, iterations)
                    .concatMap(page -> {
                        return apiHelper.getAllUnitPagingFromServer(page, loadCount, freeAccount)
                                .onErrorReturn(throwable -> {
                                    logger.error("updateUnits error page:" + String.valueOf(page));
                                    logger.error(throwable.getMessage());
                                    unitProviderObservablePageError = true;
                                    return new ArrayList<>();
                                })
                                .map(units -> new Pair<>((page*loadCount/iterations),units));
                    });
        });
    }

    @Override
    public Observable<List<SensorInfo>> getSensorsInfo(long unitId) {
        // Runs synchronously on the caller's thread; the unit must already be stored, as findFirst
        // returns null otherwise and the next line cannot read its sensors.
        Realm realm = Realm.getDefaultInstance();
        Unit unit = realm.where(Unit.class).equalTo("id",unitId).findFirst();
        List<SensorInfo> sensorsInfo = realm.copyFromRealm(unit.getSensorsInfo());
        realm.close();
        return Observable.just(sensorsInfo).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<List<GroupOfZone>> getGroupOfZone(String nameFilter) {
        String mask = "";
        // A null filter is replaced by an empty mask so the contains query is never given null.
        if (nameFilter != null) mask = nameFilter;
        // The query runs on the io scheduler at subscription, and the result is sorted by name and
        // detached from Realm.
        return Observable.just(mask).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(filter -> {
            Realm realm = Realm.getDefaultInstance();
            List<GroupOfZone> groups = realm.copyFromRealm(realm.where(GroupOfZone.class).contains("name",filter, Case.INSENSITIVE).sort("name").findAll());
            realm.close();
            return Observable.just(groups);
        });
    }

    @Override
    public Observable<List<GroupOfZone>> getGroupOfZone(Long[] groupIds) {
        return Observable.just(groupIds).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(ids -> {
            Realm realm = Realm.getDefaultInstance();
            // Only zone groups whose id is in the given array are returned, sorted by name.
            List<GroupOfZone> groups = realm.copyFromRealm(realm.where(GroupOfZone.class).in("id",ids).sort("name").findAll());
            realm.close();
            return Observable.just(groups);
        });
    }

    @Override
    public Observable<Integer> updateGroupOfZone() {
        // The zone group stamp is taken at subscription, before the server request.
        return Observable.just(System.currentTimeMillis()).flatMap(new Func1<Long, Observable<List<GroupOfZone>>>() {
            @Override
            public Observable<List<GroupOfZone>> call(Long timeStamp) {
                return apiHelper.getGroupOfZone()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(Schedulers.computation())
                        .doOnNext(groups -> {
                            if (groups != null) {
                                Realm realm = Realm.getDefaultInstance();
                                // The select-all-zones preference sets the selection of zones not
                                // yet stored; stored zones keep theirs.
                                boolean selected = MainPrefs.INSTANCE.getSelectAllZones();
                                // The write is queued as an asynchronous Realm transaction, so it
                                // may finish after this step returns and after the instance opened
                                // here is closed.
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        for (GroupOfZone grp: groups) {
                                            grp.setLoadTimeStamp(timeStamp);
                                            List<Geozone> zones = grp.getUnits();
                                            RealmList<Geozone> list = new RealmList<>();
                                            // Stored zones are referenced by their existing rows,
                                            // so saving the groups does not overwrite their
                                            // fields.
                                            for(Geozone zone: zones) {
                                                Geozone storedZone = realm.where(Geozone.class).equalTo("id",zone.getId()).findFirst();
                                                if (storedZone == null) {
                                                    zone.setSelected(selected);
                                                    list.add(zone);
                                                } else {
                                                    list.add(storedZone);
                                                }
                                            }
                                            grp.setUnits(list);
                                        }
                                        realm.copyToRealmOrUpdate(groups);
                                    }
                                });
                                realm.close();
                            }
                        })
                        .doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                Realm realm = Realm.getDefaultInstance();
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // Zone groups with a stamp older than this refresh were
                                        // not in the server's answer and are removed.
                                        realm.where(GroupOfZone.class).lessThan("loadTimeStamp", timeStamp).findAll().deleteAllFromRealm();
                                    }
                                });
                                realm.close();
                            }
                        });
            }
        }).flatMap(new Func1<List<GroupOfZone>, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(List<GroupOfZone> groupOfZones) {
                // Each list of zone groups is followed by a geozone refresh, and the chain emits
                // what updateGeozones emits.
                return updateGeozones();
            }
        });
    }

    @Override
    public Observable<Integer> updateGeozones() {
        // The geozone stamp is taken at subscription and marks every zone from this refresh.
        return Observable.just(System.currentTimeMillis()).flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long timeStamp) {
                return apiHelper.getGeozones()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(Schedulers.computation())
                        .doOnNext(geozones -> {
                            if (geozones != null) {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                for (Geozone zone:geozones) {
                                    zone.setLoadTimeStamp(timeStamp);
                                    Geozone storedZone = realm.where(Geozone.class).equalTo("id", zone.getId()).findFirst();
                                    // A stored zone keeps its selection, and cleanUp runs on the
                                    // old row before it is replaced.
                                    if (storedZone != null) {
                                        zone.setSelected(storedZone.isSelected());
                                        storedZone.cleanUp();
                                    }
                                    realm.copyToRealmOrUpdate(zone);
                                }
                                realm.commitTransaction();
                                realm.close();
                            }
                        })
                        .doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                // Zones with an older stamp were not returned by this refresh;
                                // cleanUp runs on each before they are deleted.
                                RealmResults<Geozone> temp = realm.where(Geozone.class).lessThan("loadTimeStamp", timeStamp).findAll();
                                for (Geozone zone: temp) {
                                    zone.cleanUp();
                                }
                                temp.deleteAllFromRealm();
                                realm.commitTransaction();
                                realm.close();
                            }
                        })
                        .flatMap(new Func1<List<Geozone>, Observable<Integer>>() {
                            @Override
                            public Observable<Integer> call(List<Geozone> geozones) {
                                // Each saved list is reported as a single 1, so callers only learn
                                // that the refresh finished a batch.
                                return Observable.just(1);
                            }
                        });
            }
        });
    }

    @Override
    public Observable<String> addGeozone(Geozone geozone, long groupId) {
        return apiHelper.addGeozone(geozone, groupId);
    }

    @Override
    public Observable<Integer> addNotification(long zoneId, long unitId,
                                               long groupId, String name) {
        return apiHelper.addNotificationsSetts(zoneId, unitId, groupId, name);
    }

    @Override
    public Observable<Boolean> removeGeozone(long zoneId) {
        return apiHelper.removeGeozone(zoneId);
    }

    @Override
    public Observable<String> addUnit(String hwId, String name, String hwType, boolean unlimLicense) {
        return apiHelper.addUnit(hwId, name, hwType, unlimLicense);
    }

    @Override
    public Observable<Unit> renameUnit(long unitId, String newName){
        // After the server accepts the rename the unit is loaded again through updateUnit, which
        // writes the new name into Realm and emits the refreshed unit.
        return apiHelper.renameUnit(unitId, newName).flatMap(ok -> updateUnit(unitId));
    }

    @Override
    public Observable<Boolean> deleteUnit(final long id){
        return apiHelper.deleteUnit(id)
                .doOnNext(ok -> {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(r -> {
                        Unit unit = r.where(Unit.class).equalTo("id", id ).findFirst();
                        unit.setIsStub(true);
                    });
                    realm.close();
                });
    }

    @Override
    public Observable<List<Geozone>> getGeozone(Long[] zoneIds, String nameFilter) {
        String mask = "";
        if (nameFilter != null) mask = nameFilter;
        // Runs synchronously on the calling thread. It keeps only zones whose id is in zoneIds
        // and whose name contains the filter, ignoring case.
        Realm realm = Realm.getDefaultInstance();
        List<Geozone> geozones = realm.copyFromRealm(realm.where(Geozone.class).in("id",zoneIds)
                .contains("name",mask, Case.INSENSITIVE).sort("name").findAll());
        realm.close();
        return Observable.just(geozones).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<List<Message>> getMessages(long unitId, long from, long to, String lastMsgPid) {
        // The stored unit is read first because the message request needs the unit's sensor
        // descriptions.
        return getUnit(unitId).flatMap(new Func1<Unit, Observable<List<Message>>>() {
            @Override
            public Observable<List<Message>> call(Unit unit) {
                return apiHelper.getMessages(unitId, from, to, lastMsgPid, unit.getSensorsInfo());
            }
        });
    }

    @Override
    public Observable<List<Message>> getMessages(long unitId, long from, long to) {
        return apiHelper.getMessages(unitId, from, to);
    }

    @Override
    public Observable<GraphData> getGraphData(long unitId, long from, long to, List<String> sensors, List<String> params) {
        return apiHelper.getGraphData(unitId, from, to, sensors, params);
    }

    @Override
    public Observable<DriverQualityResult> execDriverQuality(long unitId, long from, long to, int maxSpeed) {
        return apiHelper.execDriverQuality(unitId, from, to, maxSpeed);
    }

    @Override
    public Observable<List<Notification>> getNotifications(long from, long to) {
        return apiHelper.getNotifications(from, to);
    }

    @Override
    public Observable<List<CommandTemplate>> getCommandTemplates(long unitId) {
        return apiHelper.getCommandTemplates(unitId);
    }

    @Override
    public Observable<Boolean> sendGoCommand(final long unitId, CommandTemplate template) {
        // The returned pair is saved as a Cmd row together with the unit id, in a transaction on
        // the main thread.
        return apiHelper.sendCommand(unitId, template).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Pair<Long, Long>>() {
            @Override
            public void call(Pair<Long, Long> result) {
                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Cmd gogpsCmd = new Cmd(result.first, unitId, result.second);
                        realm.copyToRealmOrUpdate(gogpsCmd);
                    }
                });
                realm.close();
            }
        }).map(new Func1<Pair<Long, Long>, Boolean>() {
            @Override
            public Boolean call(Pair<Long, Long> result) {
                // A first value of zero or more counts as success; a negative value maps to false.
                return result.first >= 0L;
            }
        });
    }

    @Override
    public Observable<Boolean> sendCommand(final long unitId, CommandTemplate template) {
        return apiHelper.sendCommand(unitId, template).map(new Func1<Pair<Long, Long>, Boolean>() {
            @Override
            public Boolean call(Pair<Long, Long> result) {
                // Same success rule as sendGoCommand, without saving anything in Realm.
                return result.first >= 0L;
            }
        });
    }

    @Override
    public Observable<Boolean> createProperty(long unitId, String propertyName, Object propertyValue) {
        return apiHelper.createProperty(unitId, propertyName, propertyValue);
    }

    @Override
    public Observable<List<ReportTemplate>> getReportTemplates() {
        return apiHelper.getReportTemplates();
    }
}
