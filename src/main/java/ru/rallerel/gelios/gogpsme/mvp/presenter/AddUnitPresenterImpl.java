/*
 * Registers a new unit and then refreshes local data. It adds the unit through the shared model,
 * reloads that unit by the id the server returns, then reloads the groups, and reports progress,
 * completion or error to the view on the main thread. A Realm instance opened in the constructor
 * answers the free-unit check. onStop cancels the pending request, drops the view and closes that
 * Realm.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.util.Log;

import io.realm.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.views.AddNewUnitView;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class AddUnitPresenterImpl implements AddUnitPresenter {
    private static final Logger logger = LoggerFactory.getLogger(AddUnitPresenterImpl.class);
    private AddNewUnitView mView;
    private Model mModel;
    Realm rlm = null;
    /**
     * Begins already unsubscribed, so the first onAddUnit skips the cancel step. Only one add
     * request is kept alive at a time.
     */
    Subscription createSub = Subscriptions.unsubscribed();

    public AddUnitPresenterImpl(AddNewUnitView view) {
        mView = view;
        mModel = ModelImpl.getInstance();
        rlm = Realm.getDefaultInstance();
    }

    @Override
    public void onAddUnit(String imei, String name, String hwType, boolean waitForActivate) {
        if (!createSub.isUnsubscribed()) {
            createSub.unsubscribe();
        }
        mView.showProgress(true);

        // Each step starts only after the previous one emits. A unit id that is not a valid long
        // makes parseLong throw, and RxJava routes that to onError.
        createSub = mModel.addUnit(imei, name, hwType, waitForActivate)
                .flatMap(new Func1<String, Observable<?>>() {
                    @Override
                    public Observable<?> call(String unitId) {
                        long id = Long.parseLong(unitId);
                        return mModel.updateUnit(id);
                    }
                })
                .flatMap(new Func1<Object, Observable<?>>() {
                    @Override
                    public Observable<?> call(Object o) {
                        return mModel.updateGroups();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                        mView.showProgress(false);
                        mView.addUnitCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        mView.showProgress(false);
                        mView.showError(e);
                    }

                    // Emitted values are ignored; only completion or an error changes the view.
                    @Override
                    public void onNext(Object obj) {
                    }
                });
    }

    @Override
    public Boolean canAddFreeUnit() {
        // Counts rows in the default Realm whose isFree is true. For example, 2 free units gives
        // true and 3 gives false. The Realm is closed in onStop, so this check is valid only
        // before then.
        long freeCount = rlm.where(Unit.class).equalTo("isFree", true).count();
        return freeCount < 3;
    }

    @Override
    public void onStop() {
        if (!createSub.isUnsubscribed()) {
            createSub.unsubscribe();
        }
        this.mView = null;
        if (rlm != null) {
            rlm.close();
        }
    }
}
