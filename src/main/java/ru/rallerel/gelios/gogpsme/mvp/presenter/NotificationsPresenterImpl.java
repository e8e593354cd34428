/*
 * Loads notifications for a time range from the shared model and shows them. The request runs on
 * the IO scheduler and delivers to the main thread. A new request cancels the previous one, and
 * onStop cancels it and drops the view.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;
import ru.rallerel.gelios.gogpsme.mvp.views.NotificationsView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class NotificationsPresenterImpl implements NotificationsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(NotificationsPresenterImpl.class);
    private Model model;
    private NotificationsView view;
    /**
     * Subscriptions.empty() reports itself as not unsubscribed, so the first onGetNotifications
     * unsubscribes it, which has no other effect.
     */
    private Subscription subscription = Subscriptions.empty();

    public NotificationsPresenterImpl(Context context, NotificationsView view) {
        this.view = view;
        model = ModelImpl.getInstance();
    }

    @Override
    public void onGetNotifications(long dateFrom, long dateTo) {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        view.showProgress(true);
        subscription = model.getNotifications(dateFrom, dateTo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Notification>>() {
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
                    public void onNext(List<Notification> notifications) {
                        // Each emitted list is passed to the view as it arrives; progress is
                        // hidden only on completion or error.
                        view.showNotifications(notifications);
                    }
                });
    }

    @Override
    public void onStop() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        view = null;
    }
}
