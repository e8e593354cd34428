/*
 * Keeps the signed-in account's login, password and server host in one process-wide instance,
 * mirrored in MainPrefs, and runs sign-in, registration and sign-out as RxJava chains.
 * Registration gets a registration token from the payment API, creates the user, then runs the
 * same chain as setCredentials. Sign-in points ApiModule at the chosen host, checks the
 * credentials, wipes local Realm data and preferences when a different login signs in, saves the
 * new credentials, registers the Firebase push token, and then refreshes the profile and the
 * groups and units through ModelImpl. Sign-out asks the server to drop the push token in the
 * background and clears only the password.
 */
package ru.rallerel.gelios.gogpsme.mvp.model;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

import ru.rallerel.gelios.gogpsme.Config;
import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.api.ConnectionErrorTransformer;
import ru.rallerel.gelios.gogpsme.api.PaymentApiModule;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddTokenParams;
import ru.rallerel.gelios.gogpsme.chat.ChatService;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginManagerImpl implements LoginManager {

    /**
     * Created lazily by getInstance; the volatile write makes the finished instance visible to
     * other threads.
     */
    private static volatile LoginManagerImpl mInstance;
    private static final Logger logger = LoggerFactory.getLogger(LoginManagerImpl.class);

    /**
     * These start empty and are replaced in the constructor by the stored values; isAuthorised and
     * deleteUserToken read them.
     */
    private String mLogin = "";
    private String mPassword = "";
    private String mDns = "";

    /**
     * The whole method is synchronized, so two threads calling it at once still get the same
     * single instance.
     */
    public synchronized static LoginManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new LoginManagerImpl();
        }
        return mInstance;
    }

    /**
     * Loads what the last successful setCredentials stored, so after a restart isAuthorised is
     * true if all three values were saved.
     */
    private LoginManagerImpl() {
        mLogin = MainPrefs.INSTANCE.getLogin();
        mPassword = MainPrefs.INSTANCE.getPassword();
        mDns = MainPrefs.INSTANCE.getServerDns();
    }

    /**
     * Only login, password, email and phone are checked for emptiness; dns is not. If any checked
     * field is empty, the error with code 900 is returned before any network call.
     */
    public Observable<Boolean> registerNewUser(String login, String password, String email, String phone, String dns) {
        if (!login.isEmpty() && !password.isEmpty() && !phone.isEmpty() && !email.isEmpty()) {
            final String baseUrl = String.format("https://%s/sdk/", dns);
            Config config = new Config();
            // ApiModule is pointed at the new host before the chain runs, so the ApiHelper built
            // in the next step talks to that server.
            ApiModule.getInstance().init(baseUrl, config);
            return getRegistrationToken()
                    .flatMap(new Func1<String, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(String token) {
                            return new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance())
                                    .createUser(token, login, password, email, phone);
                        }
                    })
                    .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(Boolean success) {
                            // The createUser flag is not inspected: whatever it emits, the new
                            // account is then signed in with the same login, password and host.
                            return setCredentials(login, password, dns);
                        }
                    });
        } else {
            return Observable.error(new GeliosException(900, "All fields must be filled"));
        }
    }

    /**
     * Emits the checkAuth result after saving credentials, registering the push token and
     * refreshing profile and units. An error at any step clears the in-memory login and password
     * and the stored password, and then reaches the subscriber.
     */
    public Observable<Boolean> setCredentials(String login, String password, String dns) {
        final String baseUrl = String.format("https://%s/sdk/", dns);
        Config config = new Config();
        ApiModule.getInstance().init(baseUrl, config);

        return new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance())
                .checkAuth(login, password)
                .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean success) {
                        // This runs before the doOnNext below on purpose: handleDeleteOldData
                        // reads the previous login, password and push token from MainPrefs and may
                        // clear all preferences, so the new credentials must be written
                        // afterwards.
                        if (success && !login.equals(MainPrefs.INSTANCE.getLogin())) {
                            return handleDeleteOldData(success);
                        }
                        return Observable.just(success);
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        // A false check leaves the stored credentials as they were, but the chain
                        // still goes on to push registration and the profile refresh.
                        if (success) {
                            mLogin = login;
                            mPassword = password;
                            mDns = dns;
                            MainPrefs.INSTANCE.setLogin(login);
                            MainPrefs.INSTANCE.setPassword(password);
                            MainPrefs.INSTANCE.setServerDns(dns);
                        }
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean success) {
                        // Turns the Firebase token task into an Observable. On failure it emits
                        // null instead of an error, so a push problem never fails the sign-in.
                        return Observable.<String>create(subscriber -> FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(tokenResult -> {
                                    subscriber.onNext(tokenResult);
                                    subscriber.onCompleted();
                                })
                                .addOnFailureListener(e -> {
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                }))
                                .flatMap(token -> {
                                    if (token != null) {
                                        return ApiModule.getInstance()
                                                .getApi()
                                                .addToken(login, password, new QueryAddTokenParams(token, login))
                                                .flatMap(object -> {
                                                    // The push flag follows the server answer: true and
                                                    // the token is stored when the server confirms it,
                                                    // otherwise the flag is set to false.
                                                    Boolean addTokenSuccess = handleAddTokenResult(object);
                                                    if (addTokenSuccess) {
                                                        MainPrefs.INSTANCE.setShowPushNotify(true);
                                                        MainPrefs.INSTANCE.setFirebaseToken(token);
                                                    } else {
                                                        MainPrefs.INSTANCE.setShowPushNotify(false);
                                                    }
                                                    return Observable.just(success);
                                                }).onErrorReturn(new Func1<Throwable, Boolean>() {
                                                    @Override
                                                    public Boolean call(Throwable throwable) {
                                                        return success;
                                                    }
                                                });
                                    } else {
                                        return Observable.just(success);
                                    }
                                });
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    // Runs on any error above, including a failed credential check. Stored login
                    // and host are kept, but the password is cleared, so isAuthorised becomes
                    // false.
                    @Override
                    public void call(Throwable throwable) {
                        mLogin = "";
                        mPassword = "";
                        MainPrefs.INSTANCE.setPassword("");
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean success) {
                        // The select-all flag is set before the unit refresh, even when the
                        // credential check returned false.
                        MainPrefs.INSTANCE.setSelectAllUnits(true);

                        // Starting from just(0) delays the refresh until this step, and concatMap
                        // runs the profile update to completion before groups and units are
                        // fetched.
                        return Observable.just(0)
                                .concatMap(new Func1<Integer, Observable<? extends User>>() {
                                    @Override
                                    public Observable<? extends User> call(Integer integer) {
                                        return ModelImpl.getInstance().updateProfile();
                                    }
                                })
                                .concatMap(new Func1<User, Observable<? extends Integer>>() {
                                    @Override
                                    public Observable<? extends Integer> call(User user) {
                                        // lastOrDefault(0) makes this step emit exactly once, even
                                        // if updateGroupsAndUnits emits many counts or none, so
                                        // one result reaches the caller.
                                        return ModelImpl.getInstance().updateGroupsAndUnits().lastOrDefault(0);
                                    }
                                })
                                .flatMap(new Func1<Object, Observable<Boolean>>() {
                                    @Override
                                    public Observable<Boolean> call(Object o) {
                                        // The final value is the credential check result, not
                                        // anything from the refresh.
                                        return Observable.just(success);
                                    }
                                });
                    }
                });

    }

    @Override
    public String getLogin() {
        return mLogin;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public String getDns() {
        return mDns;
    }

    @Override
    public Boolean isAuthorised() {
        // True only when login, password and host are all non-empty. After logOut, only the
        // password is empty, so this returns false.
        return mLogin != null && mPassword != null && mDns != null
                && !TextUtils.isEmpty(mLogin)
                && !TextUtils.isEmpty(mPassword)
                && !TextUtils.isEmpty(mDns);
    }

    /**
     * Empties the default Realm and the chat Realm, then clears all of MainPrefs, including the
     * stored login, password and push token.
     */
    private void cleanUserData() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // An exception inside the transaction is only logged at debug level; the
                // transaction still commits and the next Realm is processed.
                try {
                    realm.deleteAll();
                } catch (Exception e) {
                    logger.debug("logOut cleanUserData" + e.getMessage());
                }
            }
        });
        // Each instance taken from Realm is closed on this thread before the next one is opened.
        realm.close();

        realm = Realm.getInstance(ChatService.rlmConfig);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    realm.deleteAll();
                } catch (Exception e) {
                    logger.debug("logOut cleanUserData" + e.getMessage());
                }
            }
        });
        realm.close();

        MainPrefs.INSTANCE.clear();
    }

    /**
     * deleteUserToken reads mLogin and mPassword when it builds its request, so it must run before
     * the password is cleared here.
     */
    public void logOut() {
        deleteUserToken();

        MainPrefs.INSTANCE.setPassword("");
        mPassword = "";
    }

    /**
     * Changes only the local and stored copies; nothing is sent to the server.
     */
    public void setNewPass(String newPass) {
        MainPrefs.INSTANCE.setPassword(newPass);
        mPassword = newPass;
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getTimeZone() {
        // Returns the time zone's readable display name, not its zone ID.
        return TimeZone.getDefault().getDisplayName();
    }

    /**
     * Returns false when the reply has a data_error field; otherwise returns the boolean in its
     * result field.
     */
    private Boolean handleAddTokenResult(JsonObject object) {
        boolean success = false;

        if (object.has("data_error")) {
            logger.debug("PushInstanceIDService sent to server: " + object.get("data_error").getAsString());
        } else {
            success = object.get("result").getAsBoolean();
            logger.debug("PushInstanceIDService sent to server: " + success);
        }

        return success;
    }

    /**
     * If a push token is stored, it is removed from the server using the previous stored login and
     * password, and then local data is wiped. The incoming success value passes through unchanged
     * in every case.
     */
    private Observable<Boolean> handleDeleteOldData(boolean success) {
        final String token = MainPrefs.INSTANCE.getFirebaseToken();
        if (token != null && !token.equals("")) {
            String login = MainPrefs.INSTANCE.getLogin();
            String pass = MainPrefs.INSTANCE.getPassword();

            return ApiModule.getInstance().getApi()
                    .deleteToken(login, pass, new QueryAddTokenParams(token, login))
                    .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(JsonObject object) {
                            boolean isSuccess = false;
                            if (object.has("data_error")) {
                                logger.debug("deleteToken error" + object.get("data_error").getAsString());
                            } else {
                                // Here a result of zero or more counts as removed. deleteUserToken
                                // requires a result above zero.
                                isSuccess = object.get("result").getAsInt() >= 0;
                                if (isSuccess) {
                                    // On success the stored token is cleared and the method
                                    // returns early, so the device's Firebase token is kept.
                                    MainPrefs.INSTANCE.setFirebaseToken("");
                                    return Observable.just(success);
                                }
                            }
                            // When the server did not confirm removal, the device's Firebase token
                            // is deleted instead. Any exception from that call is ignored.
                            try {
                                FirebaseMessaging.getInstance().deleteToken();
                            } catch (Exception e) {
                            }
                            return Observable.just(success);
                        }
                    }).onErrorReturn(new Func1<Throwable, Boolean>() {
                        @Override
                        public Boolean call(Throwable throwable) {
                            return success;
                        }
                    })
                    .doOnNext(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            cleanUserData();
                        }
                    });
        } else {
            // With no stored push token, the wipe happens at once on the calling thread, before
            // the Observable is even subscribed.
            cleanUserData();
            return Observable.just(success);
        }
    }

    /**
     * Starts a profile refresh that nobody waits for. If it fails or runs longer than
     * timeoutMilliseconds, the default-measure preference is set to true. The subscriber ignores
     * every result.
     */
    public void updateUserPreferences(long timeoutMilliseconds) {
        ModelImpl.getInstance().updateProfile()
                .timeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
                .onErrorReturn(new Func1<Throwable, User>() {
                    @Override
                    public User call(Throwable throwable) {
                        MainPrefs.INSTANCE.setMeasureDefault(true);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(User user) {

                    }
                });
    }

    /**
     * Sends the delete request in the background with the current in-memory login and password.
     * The stored Firebase token is cleared only when the server reports a result above zero.
     * Errors are dropped.
     */
    private void deleteUserToken() {
        String token = MainPrefs.INSTANCE.getFirebaseToken();

        ApiModule.getInstance().getApi()
                .deleteToken(mLogin, mPassword, new QueryAddTokenParams(token, mLogin))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject object) {
                        boolean success = false;
                        if (object.has("data_error")) {
                            logger.debug("deleteToken error" + object.get("data_error").getAsString());
                        } else {
                            success = object.get("result").getAsInt() > 0;
                        }

                        if (success) {
                            MainPrefs.INSTANCE.setFirebaseToken("");
                        }

                        return Observable.just(success);
                    }
                })
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }
                });
    }

    /**
     * Takes the token half of the payment info pair and delivers it on the Android main thread.
     */
    public Observable<String> getRegistrationToken() {
        return getPaymentInfo()
                .map(new Func1<Pair<String, String>, String>() {
                    @Override
                    public String call(Pair<String, String> pair) {
                        return pair.first;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Takes the linkPay half of the same response as getRegistrationToken, also delivered on the
     * main thread.
     */
    public Observable<String> getPaymentTemplate() {
        return getPaymentInfo()
                .map(new Func1<Pair<String, String>, String>() {
                    @Override
                    public String call(Pair<String, String> pair) {
                        return pair.second;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Re-initialises PaymentApiModule on every call, then maps the response body's token and
     * linkPay fields into a pair.
     */
    Observable<Pair<String, String>> getPaymentInfo() {
        Config config = new Config();
        final String baseUrl = "";
        PaymentApiModule.getInstance().init(baseUrl, config);

        return PaymentApiModule.getInstance().getApi().getPaymentInfo("")
                .subscribeOn(Schedulers.io())
                .compose(new ConnectionErrorTransformer<Response<JsonObject>>())
                .map(new Func1<Response<JsonObject>, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> call(Response<JsonObject> response) {
                        JsonObject data = response.body();
                        String token = data.get("token").getAsString();
                        String template = data.get("linkPay").getAsString();

                        return new Pair<>(token, template);
                    }
                }).onErrorReturn(new Func1<Throwable, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> call(Throwable throwable) {
                        // Throwing here, instead of returning a value, fails the stream with a
                        // GeliosException that has code 1 and the original message.
                        throw new GeliosException(1, throwable.getMessage());
                    }
                });
    }
}
