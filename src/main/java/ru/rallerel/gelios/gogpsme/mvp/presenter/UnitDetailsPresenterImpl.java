/*
 * Runs the unit details screen's server work: refreshing one unit and sending device commands
 * built from a hvId, each kind tracked by its own subscription field. Every send method first
 * cancels the previous subscription of its own kind, then hands a CommandTemplate to the model
 * through sendCommand or directly through subscribeCommand, whose observer switches to the main
 * thread and, on completion, tells the view the command was queued. The encourage command chains a
 * property write after the send, so both must finish before that message appears. onGetUnitInfo
 * reads from the Realm opened in the constructor, and onStop must be the last call, since it drops
 * the view and closes that Realm.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.content.Context;
import android.util.Log;

import io.realm.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsParams;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitDetailsView;
import ru.rallerel.gelios.gogpsme.utils.GoGpsUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class UnitDetailsPresenterImpl implements UnitDetailsPresenter {
    protected static final Logger logger = LoggerFactory.getLogger(UnitDetailsPresenterImpl.class);
    /**
     * Every subscription starts as already unsubscribed, so the first isUnsubscribed check skips
     * the unsubscribe and onStop works even if nothing was ever started.
     */
    protected Subscription subscription = Subscriptions.unsubscribed();
    protected Subscription subscriptionFind = Subscriptions.unsubscribed();
    protected Subscription subscriptionOverhear = Subscriptions.unsubscribed();
    protected Subscription subscriptionMeasurement = Subscriptions.unsubscribed();
    protected Subscription subscriptionHRStart = Subscriptions.unsubscribed();
    protected Subscription subscriptionEncourage = Subscriptions.unsubscribed();
    protected UnitDetailsView view;
    protected Model model;
    protected Realm rlm;

    public UnitDetailsPresenterImpl(Context context, UnitDetailsView view) {
        this.view = view;
        model = ModelImpl.getInstance();
        // Opened here and closed in onStop; the unit handed out lives on this instance.
        rlm = Realm.getDefaultInstance();
    }

    @Override
    public Unit onGetUnitInfo(long id) {
        // The managed object itself, not a copy: the cards listen to its changes.
        return rlm.where(Unit.class).equalTo("id", id).findFirst();
    }

    @Override
    public void onUpdateUnitInfo(long id) {
        // Only one refresh runs at a time; a new request cancels the one in flight. The fresh
        // data reaches the screen through the stored unit's change listeners.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        view.showProgress(true);
        // updateUnit emits the Unit, but onNext ignores it; only completion or an error changes
        // the view here.
        subscription = model.updateUnit(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Unit>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is logged before the view check, so it is still recorded when
                        // it arrives after onStop.
                        logger.error(Log.getStackTraceString(e));
                        if (view != null) {
                            view.showError(e);
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onNext(Unit unit) {

                    }
                });
    }

    @Override
    public void onSendFindCmd(long id, String hvId) {
        if (!subscriptionFind.isUnsubscribed()) {
            subscriptionFind.unsubscribe();
        }
        // Find and overhear each keep their own subscription, so sending one does not cancel the
        // other while it is in flight.
        subscriptionFind = sendCommand(id, GoGpsUtils.getFindCommand(hvId));
    }

    @Override
    public void onSendOverhearCmd(long id, String hvId) {
        if (!subscriptionOverhear.isUnsubscribed()) {
            subscriptionOverhear.unsubscribe();
        }
        subscriptionOverhear = sendCommand(id, GoGpsUtils.getOverhearCommand(hvId));
    }

    @Override
    public void onSendMeasurementCmd(long id, String hvId) {
        // Measurement and heart-rate start are sent back to back, so each has its own
        // subscription and neither cancels the other.
        if (!subscriptionMeasurement.isUnsubscribed()) {
            subscriptionMeasurement.unsubscribe();
        }
        subscriptionMeasurement = sendCommand(id, GoGpsUtils.getMeasurementCommand(hvId));
    }

    @Override
    public void onSendHRStart(long id, String hvId) {
        if (!subscriptionHRStart.isUnsubscribed()) {
            subscriptionHRStart.unsubscribe();
        }
        subscriptionHRStart = sendCommand(id, GoGpsUtils.getHRStartCommand(hvId));
    }

    @Override
    public void onSendEncourageCmd(final long id, String hvId, final int likes) {
        if (!subscriptionEncourage.isUnsubscribed()) {
            subscriptionEncourage.unsubscribe();
        }
        // Progress is shown here because this path calls subscribeCommand directly and skips
        // sendCommand, which would otherwise show it.
        view.showProgress(true);
        // The new total is also stored as the unit's "like" property, which the card shows.
        subscriptionEncourage = subscribeCommand(model.sendGoCommand(id, new CommandTemplate(id, GoGpsUtils.getEncourageCommand(hvId, likes)))
                .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        // This runs once for each value the send emits, whether it is true or
                        // false, and not at all if the send fails. Its own result then flows into
                        // subscribeCommand, so progress stays visible until the property write
                        // completes too.
                        return model.createProperty(id, GoGpsParams.LIKE_JSON_KEY, likes);
                    }
                }));
    }

    private Subscription sendCommand(long id, String command) {
        // Progress is shown before subscribing, so it is already visible if the model finishes
        // synchronously.
        view.showProgress(true);
        return subscribeCommand(model.sendGoCommand(id, new CommandTemplate(id, command)));
    }

    private Subscription subscribeCommand(Observable<Boolean> commandObservable) {
        // Both onCompleted and onError hide progress, so each command path ends with the indicator
        // turned off, whether it succeeds or fails.
        return commandObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // view is null after onStop; this check covers a callback that arrives
                        // after it.
                        if (view != null) {
                            view.showCommandInQuery();
                            view.showProgress(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The full stack trace goes to the log, while the view gets the Throwable
                        // itself to show.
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
        // Subscriptions are cancelled before view and rlm are released.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!subscriptionFind.isUnsubscribed()) {
            subscriptionFind.unsubscribe();
        }
        if (!subscriptionOverhear.isUnsubscribed()) {
            subscriptionOverhear.unsubscribe();
        }
        if (!subscriptionMeasurement.isUnsubscribed()) {
            subscriptionMeasurement.unsubscribe();
        }
        if (!subscriptionHRStart.isUnsubscribed()) {
            subscriptionHRStart.unsubscribe();
        }
        if (!subscriptionEncourage.isUnsubscribed()) {
            subscriptionEncourage.unsubscribe();
        }
        view = null;
        // Once the Realm is closed, a Unit returned earlier by onGetUnitInfo is no longer valid,
        // so nothing should read it after this call.
        rlm.close();
    }
}
