/*
 * Runs one unit's settings screen: it reads the unit from the local Realm, refreshes it and the
 * user balance through the model, and passes results to the view on the main thread. Edits are
 * detected by comparing an edited Unit with the stored one. Saving runs one RxJava chain: an
 * optional rename, one batched tracker command, seven property writes, a 4-second pause and a
 * refresh. A photo upload runs beside it through the interactor and reports back via
 * onUnitPhotoSaved, and the volatile flags let whichever side ends last close progress. onStop
 * cancels the held subscriptions, drops the view and closes the Realm, so no other method should
 * run after it.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.LoadPhotoInteractor;
import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsAlarm;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsContact;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsParams;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsSilent;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitSettingView;
import ru.rallerel.gelios.gogpsme.utils.GoGpsUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.Subscriptions;

public class UnitSettingsPresenterImpl implements UnitSettingsPresenter{
protected static final Logger logger = LoggerFactory.getLogger(UnitSettingsPresenterImpl.class);
/**
 * Holds the combined refresh from onUpdateUnitInfo. It starts as an already-unsubscribed
 * placeholder, so the isUnsubscribed checks work before the first run.
 */
protected Subscription subscription = Subscriptions.unsubscribed();
/**
 * Shared by onRenameUnit and onDeleteUnit, and also cancelled by saveUnitSettings, so starting any
 * of these cancels a rename or delete that is still running.
 */
protected Subscription subscriptionRename= Subscriptions.unsubscribed();
protected Subscription subscriptionRestart= Subscriptions.unsubscribed();
    protected Subscription subscriptionPowerOff= Subscriptions.unsubscribed();
protected UnitSettingView view;
    protected LoadPhotoInteractor interactor;
    protected Model model;
    /**
     * Opened in the constructor and closed in onStop. Queries on it return live objects, which is
     * why onGetUnitInfo and saveUnitSettings copy them out with copyFromRealm.
     */
    protected Realm rlm;
    /**
     * True from the start of saveUnitSettings until its chain ends either way. Volatile, so a
     * write on one thread is seen by a read on another.
     */
    private volatile boolean saveInProgress = false;
    /**
     * Set only when saveUnitSettings starts a photo upload, and cleared by onUnitPhotoSaved.
     */
    private volatile boolean savePhotoInProgress = false;
    /**
     * Reset at the start of each save and set by the save chain's onError. onUnitPhotoSaved reads
     * it to decide whether to call completed.
     */
    private volatile boolean saveFailed = false;
    /**
     * Resource string passed to User.getBalance to format the balance text. It is read once here,
     * so the Context is not kept.
     */
    private final String balanceTemplate;

    /**
     * Takes the Model singleton and the default Realm. The Context is used only to load the
     * balance template.
     */
    public UnitSettingsPresenterImpl(Context context, UnitSettingView view, LoadPhotoInteractor interactor) {
        this.view = view;
        this.interactor = interactor;
        model = ModelImpl.getInstance();
        rlm = Realm.getDefaultInstance();
        balanceTemplate =context.getResources().getString(ru.rallerel.gelios.gogpsme.R.string.settings_unit_balance_template);
    }

    @Override
    public Unit onGetUnitInfo(long id) {
        Unit unit = rlm.where(Unit.class).equalTo("id", id).findFirst();
        return rlm.copyFromRealm(unit);
    }

    @Override
    public void onUpdateUnitInfo(final long id) {

        // Cancels a refresh that is still running, so two streams never drive the progress
        // indicator and the view at once.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        view.showProgress(true);
        // Each unit (the cached one, then the refreshed one) is shown with the latest balance.
        subscription = Observable.combineLatest(model.updateUnit(id)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Unit, Unit>() {
                    @Override
                    public Unit call(Unit unit) {
                        // Ignores the unit that updateUnit emits and returns a fresh copy from
                        // rlm, so the screen shows what is stored locally. The observeOn above
                        // runs this on the main thread; a Realm instance may only be used on the
                        // thread that opened it.
                        return onGetUnitInfo(id);
                    }
                })
                .startWith(onGetUnitInfo(id)),
                onGetBalance(), new Func2<Unit, String, Pair<Unit, String>>() {
                    @Override
                    public Pair<Unit, String> call(Unit unit, String balance) {
                        return Pair.create(unit, balance);
                    }
                })
                .subscribe(new Observer<Pair<Unit, String>>() {
                    @Override
                    public void onCompleted() {
                        // combineLatest completes only after both the unit stream and the profile
                        // stream have completed.
                        view.showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        // An error from either source ends the combined stream. Data already shown
                        // stays on screen, but no later update arrives.
                        view.showError(e);
                        view.showProgress(false);
                    }

                    @Override
                    public void onNext(Pair<Unit, String> unitStringPair) {
                        view.showData(unitStringPair.first, unitStringPair.second);
                    }
                });
    }

    /**
     * Refreshes the user profile through the model and turns each User into display text with
     * balanceTemplate, mapping on the main thread.
     */
    public Observable<String> onGetBalance() {
        return model.updateProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<User, String>() {
                    @Override
                    public String call(User user) {
                        return user.getBalance(balanceTemplate);
                    }
                });
    }

    @Override
    public void onRenameUnit(long id, String newName) {
        // Cancels an earlier rename or delete first, since both are held in subscriptionRename.
        if (!subscriptionRename.isUnsubscribed()) {
            subscriptionRename.unsubscribe();
        }
        view.showProgress(true);
        subscriptionRename = model.renameUnit(id, newName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Unit>() {
                    @Override
                    public void onCompleted() {
                        view.showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e);
                        view.showProgress(false);
                    }

                    // The renamed unit is not shown here; the view only sees progress end on
                    // completion.
                    @Override
                    public void onNext(Unit o) {

                    }
                });
    }

    @Override
    public boolean isParamsChanged(long id, Unit newUnit) {

        if (newUnit == null) {
            return  false;
        }

        Unit unit =  rlm.where(Unit.class).equalTo("id", id).findFirst();

        String newPhotoPath = newUnit.getPhoto();
        GoGpsParams newParams = newUnit.getGoGpsParam();


        if (newUnit.getTracker()) {

            String newName = newUnit.getName();
            boolean namesEqual = unit.getName().equals(newName);
            // A photo counts only when a new path is set. For example, stored "a.jpg" with a new
            // null path gives false, so clearing the photo is not a change.
            boolean photoChanged = newPhotoPath != null && !newPhotoPath.equals(unit.getPhoto()) ;
            // isEqual returns true when the settings match, so this is true for unchanged settings
            // and is negated in the return. Missing params on either side count as a match.
            boolean paramsChanged = isEqual(unit.getGoGpsParam(), newParams);

            return (photoChanged || !namesEqual || !paramsChanged);

        } else {

            String newName = newUnit.getName();
            boolean namesEqual = unit.getName().equals(newName);
            boolean photoChanged = newPhotoPath != null && !newPhotoPath.equals(unit.getPhoto()) ;
            boolean paramsChanged = isEqual(unit.getGoGpsParam(), newParams);

            return (photoChanged ||!namesEqual || !paramsChanged);
        }

    }

    /**
     * Returns true when the two settings match on the pedometer flag, power-saving mode, locale,
     * step offset and the silent, alarm and contact lists. If either side is null, the two are
     * treated as equal.
     */
    private boolean isEqual(GoGpsParams oldParams, GoGpsParams newParams) {

        if (oldParams == null || newParams == null) {
            return true;
        }

        // the scalar settings are all compared, the lists only until one differs
        boolean changed =  oldParams.getPedometer() != newParams.getPedometer();
        if (oldParams.getPwrSaving() != newParams.getPwrSaving()) {
            changed = true;
        }

        if (!oldParams.getLocaleSettings().equals(newParams.getLocaleSettings())) {
            changed = true;
        }

        if (oldParams.getPedometerStepsOffset() != newParams.getPedometerStepsOffset()) {
            changed = true;
        }

        if (silentIsDifferent(oldParams.getSilent(), newParams.getSilent())
                || alarmsIsDifferent(oldParams.getAlarms(), newParams.getAlarms())
                || contactsIsDifferent(oldParams.getContacts(), newParams.getContacts())) {
            changed = true;
        }
        return !changed;

    }

    /**
     * Compares the lists as multisets: order is ignored, but counts matter. Each old entry removes
     * one equal entry from a copy of the new list. For example, [A, A, B] against [A, B, B]
     * matches A, then the second A finds nothing left, so the result is true.
     */
    private boolean silentIsDifferent(List<GoGpsSilent> oldsilents, List<GoGpsSilent> newsilents) {

        if (oldsilents == null && newsilents == null) {
            return false;
        }
        if (oldsilents == null || newsilents == null) {
            return true;
        }
        // Different sizes end the check early. Because the sizes are equal, the lists are the same
        // once every old entry has found a partner.
        if (oldsilents.size() != newsilents.size()) {
            return true;
        }
        // Works on a copy, so the caller's list is never modified by the removals.
        List<GoGpsSilent> tmp = new ArrayList<>(newsilents);
        boolean different = false;
        for (int i=0; i<oldsilents.size(); i++) {

            boolean found = false;
            GoGpsSilent ref = oldsilents.get(i);

            for (GoGpsSilent candidate: tmp) {
                if (ref.equals(candidate)) {
                    found = true;
                    // Removing inside the for-each only works because the loop breaks right after;
                    // going on would throw ConcurrentModificationException.
                    tmp.remove(candidate);
                    break;
                }
            }

            if (!found) {
                different = true;
                break;
            }
        }

        return different;
    }

    /**
     * Uses the same multiset comparison as silentIsDifferent, applied to alarms with
     * GoGpsAlarm.equals.
     */
    private boolean alarmsIsDifferent(List<GoGpsAlarm> oldalarms, List<GoGpsAlarm> newalarms) {

        if (oldalarms == null && newalarms == null) {
            return false;
        }
        if (oldalarms == null || newalarms == null) {
            return true;
        }
        if (oldalarms.size() != newalarms.size()) {
            return true;
        }
        List<GoGpsAlarm> tmp = new ArrayList<>(newalarms);
        boolean different = false;
        for (int i=0; i<oldalarms.size(); i++) {

            boolean found = false;
            GoGpsAlarm ref = oldalarms.get(i);

            for (GoGpsAlarm candidate: tmp) {
                if (ref.equals(candidate)) {
                    found = true;
                    tmp.remove(candidate);
                    break;
                }
            }

            if (!found) {
                different = true;
                break;
            }
        }
        return different;
    }

    /**
     * Unlike the other two lists, contacts are compared in order with List.equals, so the same
     * contacts in a different order count as different.
     */
    private boolean contactsIsDifferent(List<GoGpsContact> oldcontacts, List<GoGpsContact> newcontacts) {
        if (oldcontacts == null && newcontacts == null) {
            return false;
        }
        if (oldcontacts == null || newcontacts == null) {
            return true;
        }
        return !oldcontacts.equals(newcontacts);
    }

    @Override
    public void saveUnitSettings(long id, Unit newUnit) {

        if (newUnit == null) {
            return;
        }

        final String newName = newUnit.getName();
        final String newPhotoPath = newUnit.getPhoto();
        final GoGpsParams newParams = newUnit.getGoGpsParam();


        // Reads the stored unit for the tracker's hvId and for the old name and photo; the copy
        // below is detached from Realm.
        Unit old = rlm.where(Unit.class).equalTo("id", id).findFirst();
        Unit unit = rlm.copyFromRealm(old);
        String trackerHvId = unit.getHvId();


            // Cancels a held rename or delete. The save chain itself is never stored in a field,
            // so later saves and onStop cannot cancel it.
            if (!subscriptionRename.isUnsubscribed()) {
                subscriptionRename.unsubscribe();
            }

            view.showProgress(true);
            saveInProgress = true;
            // Cleared here, so an error from an earlier save cannot stop this save's photo
            // callback from calling completed.
            saveFailed = false;

            // A single seed value. With the name unchanged, it goes straight on to the command.
            // Otherwise it is replaced by the rename result, so the command waits until the rename
            // has finished.
            Observable<Boolean> renameObservable = Observable.just(true);
            if (!unit.getName().equals(newName)) {
                renameObservable = renameObservable
                        .concatMap(new Func1<Boolean, Observable<Unit>>() {
                            @Override
                            public Observable<Unit> call(Boolean aBoolean) {
                                return model.renameUnit(id, newName);
                            }
                        })
                        .map(new Func1<Unit, Boolean>() {
                            @Override
                            public Boolean call(Unit unit) {
                                return true;
                            }
                        });
            }

            if (newPhotoPath != null && !newPhotoPath.equals(unit.getPhoto())) {
                // Starts the photo upload apart from the chain below; onUnitPhotoSaved later
                // clears the flag set next.
                interactor.savePhoto(id, newPhotoPath);
                savePhotoInProgress = true;
            }


        final StringBuilder sb = new StringBuilder();

        // All six settings go to the tracker in one command, joined in this order and each built
        // with the tracker's hvId. The pedometer step offset is not part of it; it is only stored
        // as a property below.
        sb.append(GoGpsUtils.getContactCommand(trackerHvId, newParams.getContacts()));
        sb.append(GoGpsUtils.getAlarmCommand(trackerHvId, newParams.getAlarms()));
        sb.append(GoGpsUtils.getSilenceCommand(trackerHvId, newParams.getSilent()));
        sb.append(GoGpsUtils.getWalkCommand(trackerHvId, newParams.getPedometer()));
        sb.append(GoGpsUtils.getPwrSaveModeCommand(trackerHvId, newParams.getPwrSaving()));
        sb.append(GoGpsUtils.getLocaleCommand(trackerHvId, newParams.getLocaleSettings()));

            // Runs in this order: the rename if needed, the batched command, seven property writes
            // one after another, a 4-second delay, then a unit refresh. Each step starts only
            // after the previous one emits.
            renameObservable.concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                    @Override
                                    public Observable<Boolean> call(Boolean aBoolean) {
                                        return model.sendGoCommand(id, new CommandTemplate(id, sb.toString()));
                                    }
                                }).doOnNext(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean sent) {
                            // A false reply from sendGoCommand becomes an error. That skips all
                            // writes and the refresh below and ends in onError.
                            if (!sent.booleanValue()) {
                                throw new GeliosException(1, "Command failed");
                            }
                        }
                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            // Each write is tried up to three times (one try plus
                                            // two retries) and then turned into false instead of
                                            // an error, so one failed write does not stop the
                                            // rest. Each next step ignores the value it receives.
                                            return model.createProperty(id, GoGpsParams.CONTACT_JSON_KEY, newParams.getContacts()).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            return model.createProperty(id, GoGpsParams.ALARM_JSON_KEY, newParams.getAlarms()).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            return model.createProperty(id, GoGpsParams.SILENT_JSON_KEY, newParams.getSilent()).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            // The power-saving mode is stored as its string form,
                                            // while the other values are passed as they are.
                                            return model.createProperty(id, GoGpsParams.POWER_MODE_JSON_KEY, String.valueOf(newParams.getPwrSaving())).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            return model.createProperty(id, GoGpsParams.PEDOMETER_JSON_KEY, newParams.getPedometer()).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            return model.createProperty(id, GoGpsParams.LOCALE_JSON_KEY, newParams.getLocaleSettings()).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            return model.createProperty(id, GoGpsParams.PEDOMETER_STEPS_JSON_KEY, newParams.getPedometerStepsOffset()).retry(2).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                @Override
                                                public Boolean call(Throwable throwable) {
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .delay(4, TimeUnit.SECONDS)
                                    .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(final Boolean lastWriteSucceeded) {
                                            return model.updateUnit(id).map(new Func1<Unit, Boolean>() {
                                                @Override
                                                public Boolean call(Unit unit) {
                                                    return lastWriteSucceeded;
                                                }
                                            });
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {

                            // Whichever of the settings chain and the photo upload finishes last
                            // hides progress and calls completed. The chain runs on after onStop,
                            // when there is no view left to tell.
                            saveInProgress = false;
                            if (view == null) {
                                return;
                            }
                            // The queued-command notice is shown on success even while the photo
                            // upload is still running.
                            view.showCommandInQuery();
                            if (!savePhotoInProgress) {
                                view.showProgress(false);
                                view.completed();
                            }


                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error(Log.getStackTraceString(e));
                            saveInProgress = false;
                            saveFailed = true;
                            if (view == null) {
                                return;
                            }
                            // While the photo is still saving, progress stays on; onUnitPhotoSaved
                            // hides it later and keeps the screen open.
                            view.showError(e);
                            if (!savePhotoInProgress) {
                                view.showProgress(false);
                            }
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {

                        }
                    });
    }

    @Override
    public void onUnitPhotoSaved(String newPath) {
        // Counterpart of the save chain's onCompleted: completed is called here only if the
        // settings chain has already ended, and not after it failed.
        savePhotoInProgress = false;
        // The two booleans are joined with no separator, for example "LoadPhotoService truefalse".
        logger.debug("LoadPhotoService " + saveInProgress + savePhotoInProgress);
        if (!saveInProgress ) {
            logger.debug("LoadPhotoService completed");
            view.showProgress(false);
            if (!saveFailed) {
                view.completed();
            }
        }
    }

    @Override
    public boolean saveUnitInProgress() {
        // True while either half of a save, the settings chain or the photo upload, is still
        // running.
        return saveInProgress || savePhotoInProgress;
    }

    @Override
    public void onDeleteUnit(long id) {
        if (!subscriptionRename.isUnsubscribed()) {
            subscriptionRename.unsubscribe();
        }
        view.showProgress(true);
        subscriptionRename = model.deleteUnit(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                        view.showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {

                        logger.error(Log.getStackTraceString(e));
                        view.showError(e);
                        view.showProgress(false);
                    }

                    @Override
                    public void onNext(Boolean success) {
                        // Only a true reply tells the view the unit is gone. A false reply ends
                        // with progress hidden and no message.
                        if (success) {
                            if (view != null) {
                                view.unitDeleted();
                            }
                        }
                    }
                });
    }

    @Override
    public void onRestartUnit(long id) {
        if (!subscriptionRestart.isUnsubscribed()) {
            subscriptionRestart.unsubscribe();
        }
        view.showProgress(true);

        Unit unit =  rlm.where(Unit.class).equalTo("id", id).findFirst();
        String hvId = unit.getHvId();
        String command = GoGpsUtils.getResetCommand(hvId);

        subscriptionRestart = model.sendGoCommand(id, new CommandTemplate(id, command))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
                            view.showCommandInQuery();
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        logger.error(Log.getStackTraceString(e));
                        if (view != null) {
                            view.showError(e);
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {

                    }
                });
    }

    @Override
    public void onPowerOffUnit(long id) {
        if (!subscriptionPowerOff.isUnsubscribed()) {
            subscriptionPowerOff.unsubscribe();
        }
        view.showProgress(true);

        Unit unit =  rlm.where(Unit.class).equalTo("id", id).findFirst();
        String hvId = unit.getHvId();
        String command = GoGpsUtils.getPowerCommand(hvId);

        subscriptionPowerOff = model.sendGoCommand(id, new CommandTemplate(id, command))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
                            view.showCommandInQuery();
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        logger.error(Log.getStackTraceString(e));
                        if (view != null) {
                            view.showError(e);
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {

                    }
                });
    }

    @Override
    public void onStop() {

        // Subscriptions are cancelled before view and rlm are released, so the chains they hold
        // stop calling back first. The save chain's subscription is not held in a field and keeps
        // running; its callbacks then skip the view.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        if (!subscriptionRename.isUnsubscribed()) {
            subscriptionRename.unsubscribe();
        }
        if (!subscriptionRestart.isUnsubscribed()) {
            subscriptionRestart.unsubscribe();
        }

        if (!subscriptionPowerOff.isUnsubscribed()) {
            subscriptionPowerOff.unsubscribe();
        }
        // After this, any method that calls the view directly would throw a NullPointerException,
        // so onStop has to be the last call.
        interactor = null;
        view = null;
        // Closes this presenter's Realm instance. Unmanaged copies returned by onGetUnitInfo
        // remain usable afterwards.
        rlm.close();
    }
}
