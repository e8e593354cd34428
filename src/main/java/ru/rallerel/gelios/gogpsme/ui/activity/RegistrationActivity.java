/*
 * Registers a new user from four form fields against the server address passed in the intent.
 * Pressing submit first requests storage and location permissions through RxPermissions, then
 * calls LoginManagerImpl.registerNewUser. On success it restarts the app at MainActivity in a
 * fresh task. Each step runs in one Rx chain held in loginSubscription, which is cancelled before
 * a new attempt and on destroy. Failures end in a toast chosen by the showError overloads, and
 * showProgress locks or unlocks the form around the request.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tbruyelle.rxpermissions.RxPermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManager;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.utils.Utils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class RegistrationActivity extends BaseThemeActivity {

    /**
     * Intent extra key for the server address that is passed through to registerNewUser.
     */
    public static final String BASE_SERVER_KEY = "server";

    private Logger logger = LoggerFactory.getLogger(RegistrationActivity.class);
    private Toolbar toolbar;
    private EditText loginText;
    private EditText passwordText;
    private EditText mailText;
    private EditText phoneText;
    private Button submitButton;
    private LoginManager loginManager;
    private View progressbar;
    /**
     * Replaced in onCreate by the intent extra, and getStringExtra yields null when that extra is
     * absent.
     */
    String mDns = "";

    /**
     * Starts as an empty subscription so the isUnsubscribed checks in onClick and onDestroy never
     * see null.
     */
    Subscription loginSubscription = Subscriptions.empty();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        loginManager = LoginManagerImpl.getInstance();

        mDns = getIntent().getStringExtra(BASE_SERVER_KEY);

        findView();
        init();
    }

    private void findView() {
        toolbar = findViewById(R.id.toolbar);
        loginText = findViewById(R.id.login_text);

        passwordText = findViewById(R.id.pass_text);
        mailText = findViewById(R.id.mail_text);
        phoneText = findViewById(R.id.phone_text);
        submitButton = findViewById(R.id.submit_button);
        progressbar = findViewById(R.id.progress_bar);
    }

    private void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress(true);
                // Cancels a previous registration chain that is still running, so two requests
                // never deliver results to the same screen.
                if (!loginSubscription.isUnsubscribed()) {
                    loginSubscription.unsubscribe();
                }

                logger.debug("login");

                // RxPermissions emits one Boolean for the whole request, true only if all three
                // permissions are granted.
                loginSubscription = RxPermissions.getInstance(RegistrationActivity.this)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                 Manifest.permission.ACCESS_FINE_LOCATION,
                                 Manifest.permission.ACCESS_COARSE_LOCATION)
                        .doOnNext(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                // Throwing here sends the chain to onError, so registration is
                                // skipped and the permission_error text is shown as a toast.
                                if (!granted) {
                                    throw new RuntimeException(getString(R.string.permission_error));
                                }
                            }
                        })
                        .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                            @Override
                            public Observable<Boolean> call(Boolean granted) {
                                // The fields are read when permissions resolve, not when the
                                // button is pressed, so the current text at that moment is sent.
                                String login = loginText.getText().toString();
                                String pass  = passwordText.getText().toString();

                                String mail = mailText.getText().toString();
                                String phone = phoneText.getText().toString();

                                showProgress(true);
                                return LoginManagerImpl.getInstance()
                                        .registerNewUser(login, pass,
                                                         mail, phone, mDns);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                                // CLEAR_TASK with NEW_TASK drops this screen and every screen
                                // under it, so Back from MainActivity cannot return to
                                // registration.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                RegistrationActivity.this.startActivity(intent);
                            }
                        })
                        .subscribe(new Observer<Object>() {

                            @Override
                            public void onCompleted() {
                                logger.debug("complete");
                                showProgress(false);
                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.debug("error: " + e.getMessage());
                                showError(e);
                                showProgress(false);
                            }

                            @Override
                            public void onNext(Object o) {
                                logger.debug("next");
                            }
                        });
            }
        });
    }

    /**
     * Disables every input and the button while a request is running, so the fields cannot change
     * and submit cannot be pressed twice mid-flight.
     */
    public void showProgress(Boolean show){
        progressbar.setVisibility(show ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!show);
        loginText.setEnabled(!show);
        passwordText.setEnabled(!show);
        mailText.setEnabled(!show);
        phoneText.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy: ");
        // Unsubscribing stops late callbacks from touching views after the activity is gone.
        if (!loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * A GeliosException carries an error code that is turned into text by Utils.errorMessage; any
     * other Throwable shows its raw message.
     */
    public void showError(Throwable throwable) {
        if (throwable instanceof GeliosException) {
            showError(((GeliosException) throwable).getErrorCode(), throwable.getMessage());
        } else {
            showError(throwable.getMessage());
        }
    }

    public void showError(int errorCode, String message) {
        showError(Utils.errorMessage(getApplicationContext(), errorCode, message));
    }

    public void showError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
