/*
 * Shows the sign-in screen, fills in the fields from the login manager's stored values, and on
 * submit runs one Rx chain: it requests storage permission, turns the result into a login/password
 * pair (or an error), passes that pair and the selected server to the login manager's
 * setCredentials, and on completion opens MainActivity as a fresh task. The loginSubscription
 * field holds the chain that is running; a new submit cancels the old one, and onDestroy cancels
 * it too. A global layout listener on the root view estimates whether the soft keyboard is shown
 * and broadcasts this locally. A feedback dialog sends the user to email or to messenger apps,
 * with web or store fallbacks.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tbruyelle.rxpermissions.RxPermissions;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.BaseConfig;
import ru.rallerel.gelios.gogpsme.Config;
import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.PostNotificationsPermissionManager;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManager;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.utils.Utils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class LoginActivity extends BaseThemeActivity {

    private Logger logger = LoggerFactory.getLogger(LoginActivity.class);

    private LoginManager loginManager;
    private ViewGroup rootLayout;
    private EditText loginText;
    private EditText passwordText;
    private Button submitButton;
    private Button registerButton;
    private View feedbackButton;
    private View progressbar;
    private Spinner serverOptionSpinner;
    /**
     * Guards attachKeyboardListeners so the layout listener is added at most once, and tells
     * onDestroy whether there is a listener to remove.
     */
    private boolean keyboardListenersAttached = false;

    /**
     * Starts as a non-null placeholder, so the isUnsubscribed checks in the submit handler and in
     * onDestroy can run before the first submit.
     */
    Subscription loginSubscription = Subscriptions.empty();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the inflated layout picks up this
        // theme.
        setTheme(R.style.AppTheme_Pink);
        setContentView(R.layout.fragment_login);

        loginManager = LoginManagerImpl.getInstance();
        // findView must run before init, because init reads every view field it assigns.
        findView();
        init();
        PostNotificationsPermissionManager postNotificationsPermissionManager = new PostNotificationsPermissionManager(this);
        // The callback does no work and returns null.
        postNotificationsPermissionManager.startPermissionChecking(() -> {
            return null;
        });

    }

    private void findView() {
        rootLayout = findViewById(R.id.root_view);
        loginText = findViewById(R.id.login_text);
        passwordText = findViewById(R.id.pass_text);
        submitButton = findViewById(R.id.submit_button);
        registerButton = findViewById(R.id.registration_button);
        feedbackButton = findViewById(R.id.feedback_button);
        serverOptionSpinner = findViewById(R.id.server_options);
        progressbar = findViewById(R.id.progress_bar);
    }

    private void init() {
        attachKeyboardListeners();
        String defLogin = getString(R.string.login_default);
        // Restores a non-empty stored password, or clears the field; the login branch below may
        // still overwrite it.
        if (!StringUtils.isEmpty(loginManager.getPassword())) {
            passwordText.setText(loginManager.getPassword());
        } else {
            passwordText.setText("");
        }
        // A stored login is shown only when it is non-empty and differs from the default login
        // string; otherwise, for example when nothing is stored yet, the default login is shown
        // and the password field is replaced by the fixed string, whatever was restored above.
        if (!StringUtils.isEmpty(loginManager.getLogin()) && !loginManager.getLogin().equals(defLogin)) {
            loginText.setText(loginManager.getLogin());
        } else {
            loginText.setText(defLogin);
            passwordText.setText("012017");
        }
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackActionDialog();
            }
        });

        setupDns();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the submit button and both fields at once, so the chain cannot be
                // started again while it is running.
                showProgress(true);
                // Cancels any earlier chain first, so only one sign-in is in flight and late
                // results from an old attempt are dropped.
                if (!loginSubscription.isUnsubscribed())
                    loginSubscription.unsubscribe();
                logger.debug("login");
                // The permission request emits one granted flag; map turns it into the credentials
                // pair or throws, and flatMap replaces it with the login manager's observable. Any
                // throw reaches onError below.
                loginSubscription = RxPermissions.getInstance(LoginActivity.this)
                        .request(WRITE_EXTERNAL_STORAGE)
                        .map(new Func1<Boolean, Pair<String, String>>() {
                            @Override
                            public Pair<String, String> call(Boolean granted) {
                                String login = loginText.getText().toString();
                                if (granted) {
                                    try {
                                        // If the external files path can't be read, the empty
                                        // catch leaves the stored app dir as it was and sign-in
                                        // still goes ahead.
                                        String path = getApplicationContext().getExternalFilesDir(null).getPath();
                                        MainPrefs.INSTANCE.setAppDir(path);
                                    } catch (Exception e) {
                                    }
                                    String password = passwordText.getText().toString();
                                    return new Pair<>(login, password);
                                } else {
                                    // When permission is denied, versions below Android 10 (Q)
                                    // stop with the permission error, which is shown as a toast
                                    // through onError; Q and later carry on with the typed
                                    // credentials without the permission.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        throw new RuntimeException(getString(R.string.permission_error));
                                    } else {
                                        String password = passwordText.getText().toString();
                                        return new Pair<>(login, password);
                                    }
                                }
                            }
                        })
                        .flatMap(new Func1<Pair<String, String>, Observable<Boolean>>() {
                            @Override
                            public Observable<Boolean> call(Pair<String, String> nameAndPass) {
                                showProgress(true);
                                // Null unless the build's server type is FIXED; see
                                // getSelectedDns.
                                String server = getSelectedDns();
                                return LoginManagerImpl.getInstance().setCredentials(nameAndPass.first, nameAndPass.second, server);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onCompleted() {
                                logger.debug("complete");
                                showProgress(false);
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK removes this screen from the back
                                // stack, so Back in the main screen does not return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.debug("error: " + e.getMessage());
                                // Shows the message first, then re-enables the inputs so the user
                                // can try again.
                                showError(e);
                                showProgress(false);
                            }

                            @Override
                            public void onNext(Object o) {
                                // Emitted values are only logged; navigation waits for
                                // onCompleted.
                                logger.debug("next");
                            }
                        });

            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
                // Passes the same server choice that sign-in would use, which can be null.
                intent.putExtra("server", getSelectedDns());
                startActivity(intent);
            }
        });

    }

    private void setupDns() {

        if (Config.SERVER_TYPE == BaseConfig.ServerTypeEnum.FIXED) {
        }
    }

    /**
     * For a FIXED server type this returns the second element of the first configured server
     * entry, for example the address stored in that pair; for any other type it returns null.
     */
    private String getSelectedDns() {

        String server = null;
        if (Config.SERVER_TYPE == BaseConfig.ServerTypeEnum.FIXED) {
            server = Config.Servers.get(0).second;
        }
        return server;
    }

    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Root view height minus this layout's height; the keyboard shrinks the layout, so the
            // gap grows when it opens.
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LoginActivity.this.getApplicationContext());

            // Example: root height 1920, layout height 1100, content top 80 gives a gap of 820,
            // above 80 + 100, so the keyboard counts as shown with height 820 − 80 = 740; a gap of
            // 150 would count as hidden. The 100-pixel margin absorbs small gaps that are not a
            // keyboard.
            if (heightDiff <= contentViewTop + 100) {
                onHideKeyboard();

                // Sent on every layout pass, so receivers can get the same event several times in
                // a row.
                Intent intent = new Intent("KeyboardWillHide");
                broadcastManager.sendBroadcast(intent);
            } else {
                int keyboardHeight = heightDiff - contentViewTop;
                onShowKeyboard(keyboardHeight);

                Intent intent = new Intent("KeyboardWillShow");
                intent.putExtra("KeyboardHeight", keyboardHeight);
                broadcastManager.sendBroadcast(intent);
            }
        }
    };

    /**
     * Empty hooks here, called on each layout pass; a subclass can override them to react to the
     * keyboard.
     */
    protected void onHideKeyboard() {
    }

    protected void onShowKeyboard(int keyboardHeight) {
    }

    /**
     * Only the submit button and the two text fields are toggled; the register and feedback
     * buttons stay usable during sign-in.
     */
    public void showProgress(Boolean show) {
        progressbar.setVisibility(show ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!show);
        loginText.setEnabled(!show);
        passwordText.setEnabled(!show);
    }

    private void showFeedbackActionDialog() {

        // The order of these items must match the case indices 0–3 in the click handler below.
        String[] items = new String[]{
                getString(R.string.account_info_email_action),
                getString(R.string.account_info_viber_action),
                getString(R.string.account_info_telegtam_action),
                getString(R.string.account_info_fb_action),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                switch (which) {
                    case 0:
                        sendEmail();
                        break;
                    case 1:
                        makeViberCall();
                        break;
                    case 2:
                        makeTelegramCall();
                        break;
                    case 3:
                        makeFbCall();
                        break;
                }

            }
        });
        builder.show();

    }

    private void sendEmail() {

        String emailTo = getResources().getString(R.string.feedback_email_address);
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject comes from
        // resources and the body starts empty.
        Intent email = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailTo, null));
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
        email.putExtra(android.content.Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(email, getString(R.string.feedback_send_email)));
    }

    private void makePhoneCall() {
        String phoneToCall = getString(R.string.feedback_phone);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneToCall));
        startActivity(intent);
    }

    private void makeViberCall() {
        String pageID = getString(R.string.feedback_viber_page_id);
        // When the messenger package is installed, its deep link is sent to that package only, and
        // a failure to start is ignored; otherwise a web page for the same id is opened in
        // whatever handles it.
        if (isAppAvailable("com.viber.voip")) {
            Intent viberIntent = new Intent(Intent.ACTION_VIEW);
            viberIntent.setData(Uri.parse("viber://pa?chatURI=" + pageID));
            viberIntent.setPackage("com.viber.voip");
            try {
                startActivity(viberIntent);
            } catch (Exception e) {
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "http://viber.com/?id=" + pageID;
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    void makeTelegramCall() {
        String peerID = getString(R.string.feedback_telegram_page_id);
        String uri = "http://telegram.me/" + peerID;
        String packageName = "org.telegram.messenger";
        // If the app is installed, the web link is opened inside that package; if not, the user is
        // sent to its store listing.
        if (isAppAvailable(packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.setPackage(packageName);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }

        } else {
            attemptInstall(packageName);
        }
    }

    private void makeFbCall() {
        // The page URI from resources is opened with ACTION_VIEW, and a failure to start is
        // ignored, so a tap that finds no handler does nothing.
        String uri = getString(R.string.feedback_facebook_messenger_page);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (isAppAvailable("com.facebook.orca")) {
            intent.setData(Uri.parse(uri));
        } else {
            intent.setData(Uri.parse(uri));
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * The package name is looked up with the package manager; NameNotFoundException means false,
     * and any other result means true.
     */
    public boolean isAppAvailable(String appName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries the store app's market URI first; if no activity can handle it, falls back to the
     * https store page in a browser.
     */
    private void attemptInstall(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy: ");
        // Cancelled before super.onDestroy so no later callback can touch views or start
        // activities from a destroyed screen.
        if (!loginSubscription.isUnsubscribed())
            loginSubscription.unsubscribe();
        super.onDestroy();
        // Only removes the listener when attachKeyboardListeners actually added it.
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    public void showError(Throwable e) {
        // A GeliosException carries an error code, which Utils.errorMessage turns into the text
        // shown; any other throwable shows its raw message.
        if (e instanceof GeliosException) {
            showError(((GeliosException) e).getErrorCode(), e.getMessage());
        } else {
            showError(e.getMessage());
        }
    }

    public void showError(int code, String message) {
        showError(Utils.errorMessage(getApplicationContext(), code, message));
    }

    public void showError(String message) {
        // Uses the application context, so the toast does not depend on this activity's lifetime.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                .show();
    }
}
