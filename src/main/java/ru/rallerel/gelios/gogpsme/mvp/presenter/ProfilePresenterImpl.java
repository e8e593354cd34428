/*
 * Loads the user profile and changes the password through the shared model, delivering results on
 * the main thread. Each action keeps its own subscription. A repeated call cancels only the
 * earlier request of the same kind, so a profile refresh and a password change can run together.
 * onStop cancels both and sets the view to null. The callbacks check for a null view, except the
 * password success callback.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.content.Context;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;
import ru.rallerel.gelios.gogpsme.mvp.views.ProfileView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class ProfilePresenterImpl implements ProfilePresenter {
    private static final Logger logger = LoggerFactory.getLogger(ProfilePresenterImpl.class);
    private Model model;
    private ProfileView view;
    private Subscription subscription = Subscriptions.unsubscribed();
    private Subscription subscriptionPass = Subscriptions.unsubscribed();

    public ProfilePresenterImpl(Context context, ProfileView view) {
        this.view = view;
        model = ModelImpl.getInstance();
    }

    @Override
    public void onGetUserInfo() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

         // No subscribeOn here, so the work runs wherever the model's Observable schedules it. A
         // profile refresh shows no progress, and its errors are only logged.
         subscription = model.updateProfile().
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(User user) {
                        if (view != null)
                            view.showData(user);
                    }
                });
    }

    @Override
    public void changePassword(String oldPass, String newPass) {
        if (!subscriptionPass.isUnsubscribed()) {
            subscriptionPass.unsubscribe();
        }
        // The view must still be attached when this is called, because it is used before any null
        // check.
        this.view.showProgress(true);
        subscriptionPass = model.changePassword(oldPass, newPass)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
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
                    public void onNext(Boolean changed) {
                        // Only a true result closes the view. A false result leaves the screen
                        // open, and completion then hides the progress.
                        if (changed) {
                            view.close();
                        }
                    }
                });
    }

    @Override
    public void onStop() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!subscriptionPass.isUnsubscribed()) {
            subscriptionPass.unsubscribe();
        }
        this.view = null;
    }
}
