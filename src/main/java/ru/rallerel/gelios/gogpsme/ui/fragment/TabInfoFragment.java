/*
 * Shows the account and settings tab: the user's login, links to help pages, a feedback menu,
 * logout and preference controls for theme, auto refresh, push notifications, own-location display
 * and refresh interval. onCreateView inflates the layout, findViews caches the widgets, init fills
 * them from MainPrefs and attaches listeners, then a ProfilePresenterImpl is bound to this
 * fragment as its ProfileView. Each preference change is written to MainPrefs at once and, where
 * others depend on it, passed on through ModelImpl.intervalChanged or an EventBus event. On resume
 * and on tab selection the presenter is asked for user info, and showData publishes the balance to
 * the host activity's intent and the event bus.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.chat.ChatInteractorImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;
import ru.rallerel.gelios.gogpsme.mvp.presenter.ProfilePresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.ProfileView;
import ru.rallerel.gelios.gogpsme.ui.activity.ChangePassActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.LoginActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.events.MyLocationStateChangedEvent;
import ru.rallerel.gelios.gogpsme.ui.events.UserBalanceChangedEvent;

/**
 * Implements TabFragment so the host can tell it when its tab is selected again, and ProfileView
 * so the presenter can drive the progress bar and user display.
 */
public class TabInfoFragment extends BaseFragment<ProfilePresenterImpl> implements TabFragment, ProfileView {

    private TextView loginText;
    private View progressbar;

    private View changePassView;
    private View policyView;
    private View instructionView;
    private View feedbackView;
    private View faqView;
    private View agreementView;

    private View logoutButton;

    private RadioGroup themeType;
    private View refreshIntervalButton;
    private TextView refreshIntervalText;

    private CompoundButton autoRefreshButton;
    private CompoundButton showNotificationButton;
    private CompoundButton showMyLocationButton;

    /**
     * Format string for the balance, read once in onCreate and passed to User.getBalance in
     * showData.
     */
    private String balanceTemplate;
    /**
     * Last user passed to showData; package-private and kept across view recreation because the
     * instance is retained.
     */
    User mUser;

    public TabInfoFragment() {
        // The tab title is set as a resource id here, before any context is attached.
        setTitleResourceId(R.string.tab_info_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as balanceTemplate and mUser
        // persist while onCreateView runs again for each new view hierarchy.
        setRetainInstance(true);
        // getString needs an attached context, which exists by onCreate but not in the
        // constructor.
        balanceTemplate = getString(R.string.settings_unit_balance_template);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // findViews must run before init, because init dereferences every cached widget field.
        findViews(rootView);
        init();
        // A new presenter is created each time the view is rebuilt; init's listeners do not use
        // it, so setting it after init is fine.
        setPresenter(new ProfilePresenterImpl(getContext(), this));
        return rootView;
    }

    private void findViews(View rootView) {

        loginText = (TextView) rootView.findViewById(R.id.profile_login_val);

        changePassView = rootView.findViewById(R.id.change_pass_container);
        instructionView = rootView.findViewById(R.id.instruction_container);
        feedbackView = rootView.findViewById(R.id.feedback_container);
        faqView = rootView.findViewById(R.id.faq_container);
        agreementView = rootView.findViewById(R.id.agreement_container);
        policyView = rootView.findViewById(R.id.policy_container);

        logoutButton = rootView.findViewById(R.id.logout_button);

        themeType = (RadioGroup) rootView.findViewById(R.id.pref_theme);
        autoRefreshButton = (CompoundButton) rootView.findViewById(R.id.pref_auto_refresh);
        showNotificationButton = (CompoundButton) rootView.findViewById(R.id.pref_notification);
        showMyLocationButton = (CompoundButton) rootView.findViewById(R.id.pref_switch_location);
        refreshIntervalButton = rootView.findViewById(R.id.refresh_interval);
        refreshIntervalText = (TextView) rootView.findViewById(R.id.pref_refresh_interval_value);

        progressbar = rootView.findViewById(R.id.progress_bar);
    }

    private void init() {

        changePassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangePassActivity.class);
                startActivity(intent);
            }
        });

        instructionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrl(R.string.profile_instruction_link);
            }
        });

        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrl(R.string.profile_agreement_link);
            }
        });

        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrl(R.string.profile_policy_link);
            }
        });

        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackActionDialog();
            }
        });

        faqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrl(R.string.profile_help_link);
            }
        });

        // Initial states are applied before any listener is attached, so these setChecked and
        // check calls do not write back to MainPrefs, post events or recreate the activity.
        themeType.check(MainPrefs.INSTANCE.getBlueTheme() ? R.id.theme_blue : R.id.theme_pink);

        autoRefreshButton.setChecked(MainPrefs.INSTANCE.getAutomaticUpdate());
        showNotificationButton.setChecked(MainPrefs.INSTANCE.getShowPushNotify());
        showMyLocationButton.setChecked(MainPrefs.INSTANCE.getShowMyPosition());
        // Shows the stored interval with the localized unit, e.g. 30 becomes "30 " followed by the
        // seconds string.
        refreshIntervalText.setText(String.valueOf(MainPrefs.INSTANCE.getRefreshInterval()) + " " + getResources().getString(R.string.seconds));

        autoRefreshButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainPrefs.INSTANCE.setAutomaticUpdate(isChecked);
                // The model is told after the pref is saved, so it reads the new automatic update
                // setting.
                ModelImpl.getInstance().intervalChanged();
            }
        });

        showNotificationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchNotification(isChecked);
            }
        });

        showMyLocationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainPrefs.INSTANCE.setShowMyPosition(isChecked);
                // Other screens learn of the change through this event, not by polling the pref.
                EventBus.getDefault().post(new MyLocationStateChangedEvent(isChecked));
            }
        });

        refreshIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRefreshIntervalPicker();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chat is stopped before logging out, and all notifications are cleared before
                // leaving.
                ChatInteractorImpl.getInstance().forceStop();
                LoginManagerImpl.getInstance().logOut();
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                // Runs last, after all the cleanup above.
                goToLoginScreen();
            }
        });

        themeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                boolean oldVal = MainPrefs.INSTANCE.getBlueTheme();
                boolean newVal = checkedId == R.id.theme_blue;
                // Recreating only when the value differs keeps the theme from being applied twice;
                // after recreate, init checks the saved theme before attaching this listener, so
                // the new view does not trigger it again.
                if (oldVal != newVal) {
                    Log.d("!!!!!!", "theme blue" + newVal);
                    MainPrefs.INSTANCE.setBlueTheme(newVal);
                    getActivity().recreate();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void showUrl(int linkRes) {
        showUrl(getString(linkRes));
    }

    private void showUrl(String link) {
        // Opens the link in any app that handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)));
    }

    private void showFeedbackActionDialog() {
        CharSequence[] items = {
                getString(R.string.account_info_email_action),
                getString(R.string.account_info_viber_action),
                getString(R.string.account_info_telegtam_action),
                getString(R.string.account_info_fb_action)
        };
        AlertDialog.Builder feedBackBuilder = new AlertDialog.Builder(getContext());
        // The item index follows the order of the items array above, so entries here and cases
        // below must be reordered together.
        feedBackBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chooser is closed before the chosen action starts an activity.
                dialog.dismiss();
                switch (item) {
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
        feedBackBuilder.show();
    }

    private void sendEmail() {
        String recipientsEmail = getContext().getResources().getString(R.string.feedback_email_address);

        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps and fills in the
        // recipient.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipientsEmail, null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // A chooser is shown with a titled prompt, so the user picks a mail app on each send.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_send_email)));
    }

    private void makePhoneCall() {
        String phoneNumber = getString(R.string.feedback_phone);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }

    private void makeViberCall() {
        String publicAccountId = getContext().getResources().getString(R.string.feedback_viber_page_id);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("viber://pa?chatURI=" + publicAccountId));
            // Pinning the package makes startActivity throw ActivityNotFoundException when that
            // app is missing; the catch then sends the user to its store page.
            intent.setPackage("com.viber.voip");
            startActivity(intent);
        } catch (Exception e) { //not installed
            attemptInstall("com.viber.voip");
        }
    }

    void makeTelegramCall() {
        String publicAccountId = getContext().getResources().getString(R.string.feedback_telegram_page_id);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://telegram.me/" + publicAccountId));
            // Pinned to one package, as in makeViberCall, so a missing app falls through to
            // attemptInstall.
            intent.setPackage("org.telegram.messenger");
            startActivity(intent);
        } catch (Exception e) { //not installed
            attemptInstall("org.telegram.messenger");
        }
    }

    private void makeFbCall() {
        getContext().getResources().getString(R.string.feedback_facebook_page_id);
        String pageMessengerUrl = getContext().getResources().getString(R.string.feedback_facebook_messenger_page);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            intent.setData(Uri.parse(pageMessengerUrl));
            // Limited to the messenger package; without it installed, the catch offers that
            // package's store page.
            intent.setPackage("com.facebook.orca");
            startActivity(intent);
        } catch (Exception e) { //not installed
            attemptInstall("com.facebook.orca");
        }
    }

    private void attemptInstall(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Tries the store app first through the market scheme.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    private void switchNotification(boolean isChecked) {
        if (isChecked) {
            // Push can only be enabled once a Firebase token is stored; without one the switch is
            // turned back off.
            if (TextUtils.isEmpty(MainPrefs.INSTANCE.getFirebaseToken())) {
                // This setChecked fires the listener again with false, which takes the else branch
                // below and stores false, so the pref and the switch agree.
                showNotificationButton.setChecked(false);
                Toast.makeText(getContext(), "Sorry, notifications not available. Check internet and try again.", Toast.LENGTH_LONG).show();
            } else {
                MainPrefs.INSTANCE.setShowPushNotify(isChecked);
            }
        } else {
            // Turning notifications off needs no token and is always saved.
            MainPrefs.INSTANCE.setShowPushNotify(isChecked);
        }
    }

    private void showRefreshIntervalPicker() {
        final Dialog dialog = new Dialog(getContext(), R.style.alertDialogCustom);
        dialog.setTitle(getResources().getString(R.string.pref_item_interval) + ", " + getResources().getString(R.string.seconds));

        dialog.setContentView(R.layout.content_number_picker_dialog);

        final View cancel = dialog.findViewById(R.id.button2);
        final View ok = dialog.findViewById(R.id.button1);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Allowed range is 3 to 500 seconds; with wrapping off, scrolling stops at either end
        // instead of jumping from 3 to 500.
        np.setMaxValue(500);
        np.setMinValue(3);
        // The picker starts at the stored interval.
        np.setValue(MainPrefs.INSTANCE.getRefreshInterval());
        np.setWrapSelectorWheel(false);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the pref, updates the label and then notifies the model, so the model
                // reads the new value; e.g. picking 60 stores 60 and shows "60 " plus the seconds
                // string.
                MainPrefs.INSTANCE.setRefreshInterval(np.getValue());
                refreshIntervalText.setText(String.valueOf(np.getValue()) + " " + getResources().getString(R.string.seconds));
                ModelImpl.getInstance().intervalChanged();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog without touching MainPrefs, so the old interval stays.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads user info each time the fragment resumes, so the balance stays current.
        update();
    }

    @Override
    public void tabReSelected() {

    }

    @Override
    public void tabSelected() {
        // Resyncs the switch with a pref that may have changed elsewhere; if the value differs,
        // its listener fires, stores the same value and posts MyLocationStateChangedEvent.
        showMyLocationButton.setChecked(MainPrefs.INSTANCE.getShowMyPosition());
        update();
    }

    private void update() {
        // Asks the presenter to fetch user info; the presenter holds this fragment as its
        // ProfileView, so showProgress and showData are the callbacks it can use.
        getPresenter().onGetUserInfo();
    }

    @Override
    public void showProgress(boolean show) {
        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        progressbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showData(User user) {
        mUser = user;

        loginText.setText(user.getName());
        // The balance text is built from balanceTemplate, which onCreate set before any view
        // existed.
        String userBalance = mUser.getBalance(balanceTemplate);
        Boolean userRestricted = mUser.isRestricted();
        // Balance and restricted flag are stored as extras on the host activity's intent so the
        // activity can read them later under MainActivity's keys.
        getActivity().getIntent().putExtra(MainActivity.USER_BALANCE, userBalance);
        getActivity().getIntent().putExtra(MainActivity.USER_RESTRICTED, userRestricted);

        // Other subscribers get the new balance text through the event bus.
        EventBus.getDefault().post(new UserBalanceChangedEvent(userBalance));
    }

    @Override
    public void close() {
        // Closing the view goes through the activity's back handling.
        getActivity().onBackPressed();
    }

    private void goToLoginScreen() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from the login screen
        // cannot return to this logged-out screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
