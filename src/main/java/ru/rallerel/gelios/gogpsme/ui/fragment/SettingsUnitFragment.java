/*
 * Shows and edits the settings of one tracked unit: its name, photo, three alarms, three quiet
 * periods, pedometer, power saving, contacts and language, plus power-off and restart commands.
 * The unit id comes from the arguments; the presenter loads the unit and hands it back through
 * showData, which stores it in mUnit and draws it with renderUnit. Controls edit mUnit in place
 * and do nothing while it is still null, and the alarm, contact and language screens return their
 * results through onActivityResult, which writes them into mUnit and redraws. Edits reach the
 * presenter for storing only when the hosting activity calls save, and isChangesSaved lets it ask
 * whether mUnit differs from what is stored. A new photo comes from the camera or the gallery, or
 * from a local broadcast carrying a saved photo path for this unit's id.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.LoadPhotoInteractorImpl;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsAlarm;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsLocale;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsParams;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsSilent;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitSettingsPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitSettingsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitSettingView;
import ru.rallerel.gelios.gogpsme.ui.activity.ContactsListActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SetAlarmActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsUnitActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SetLocaleActivity;
import ru.rallerel.gelios.gogpsme.ui.events.DeleteUnitEvent;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/**
 * Acts as the view the presenter reports to, as the listener of the time interval dialog and as
 * the editor the settings activity drives through save and the two change checks.
 */
public class SettingsUnitFragment extends BaseFragment<UnitSettingsPresenter> implements UnitSettingView, TimeIntervalDialogFragment.OnDateTimeIntervalListener, SettingsUnitActivity.Editor {

    /**
     * Request codes let onActivityResult tell apart the results of the activities this fragment
     * starts, so each must differ from the others.
     */
    private static final int REQUEST_IMAGE_CAMERA_CAPTURE = 133;
    private static final int REQUEST_IMAGE_GALLERY_CAPTURE = 134;
    private static final int SET_ALARM_REQUEST_CODE = 44;
    private static final int SET_CONTACT_REQUEST_CODE = 45;
    private static final int SET_LOCALE_REQUEST_CODE = 46;

    /**
     * Unit id from the arguments; loading, saving, the power commands and the delete event all use
     * it, even while mUnit is still null.
     */
    private long mId;
    /**
     * Balance from the last showData; on a restore from saved state it is still this empty start
     * value, as the balance is not put in the saved state.
     */
    private String mBalance = "";
    /**
     * Loaded in init; getDaysSet reads positions 0 to 8, so the array must hold at least nine
     * entries.
     */
    String[] daysArray;
    /**
     * The interval dialog currently open, if any; it is detached and dismissed before a new one
     * opens and when the view is destroyed.
     */
    TimeIntervalDialogFragment dialog;

    private TextView balanceView;
    private View balanceContainer;
    private TextView nameView;
    private View nameContainer;
    private View contactContainer;
    private View localeContainer;
    private View pedometerContainer;
    private ImageView childPhotoView;
    private ImageView addChildPhotoView;

    /**
     * Each list holds three rows in screen order, and position i in every list belongs to the same
     * row and to index i of the unit's alarm or silent list.
     */
    private ArrayList<TextView> alarmsTimesViews = new ArrayList<>();
    private ArrayList<TextView> alarmsDaysViews = new ArrayList<>();
    private ArrayList<SwitchCompat> alarmsStateViews = new ArrayList<>();
    private ArrayList<View> alarmsContainerViews = new ArrayList<>();

    private ArrayList<SwitchCompat> silentStateViews = new ArrayList<>();
    private ArrayList<View> silentContainerViews = new ArrayList<>();
    private ArrayList<TextView> silentTimesViews = new ArrayList<>();

    private SwitchCompat pedometerSwitcher;
    private View pedometerResetButton;

    private View pwrSavingContainer;
    private SwitchCompat pwrSavingSwitcher;
    private View pwrOffContainer;
    private View restartContainer;

    private ViewGroup progressView;


    /**
     * Name shown on screen, taken from the unit in showData and changed afterwards only by the
     * name dialog.
     */
    private String unitName;
    /**
     * Null until the presenter delivers the unit or the saved state restores it; most listeners
     * that edit it return early while it is null.
     */
    private Unit mUnit = null;

    private Logger logger = LoggerFactory.getLogger(SettingsUnitFragment.class);

    /**
     * Target file of the last camera request; kept in the saved state so cameraResult can still
     * find it after the fragment is recreated.
     */
    File photoFile;

    /**
     * Keys of the argument bundle and of the saved state.
     */
    public static final String UNIT_ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String PARAMS_KEY = "params";
    private static final String PHOTO_FILE_KEY = "photo_file";

    /**
     * Only the unit's id and name go into the arguments; the unit itself is loaded again from its
     * id.
     */
    public static SettingsUnitFragment newInstance(Unit unit) {

        Bundle args = new Bundle();
        SettingsUnitFragment fragment = new SettingsUnitFragment();
        args.putLong(UNIT_ID_KEY, unit.getId());
        args.putString(NAME_KEY, unit.getName());
        fragment.setArguments(args);
        return fragment;
    }

    public static SettingsUnitFragment newInstance(long id, String name) {

        Bundle args = new Bundle();
        SettingsUnitFragment fragment = new SettingsUnitFragment();
        args.putLong(UNIT_ID_KEY, id);
        args.putString(NAME_KEY, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_settings, container, false);
        // The fragment must be created through one of the newInstance methods, since the arguments
        // are read with no null check.
        mId = getArguments().getLong(UNIT_ID_KEY);
        // findViews must run before init, which attaches listeners to the views it finds.
        findViews(view);
        init();
        // The presenter must exist before the load request below.
        setPresenter(new UnitSettingsPresenterImpl(getContext(), this, LoadPhotoInteractorImpl.getInstance()));
        // A unit kept in the saved state is restored as it was, edits included, and is not
        // reloaded; only a fresh start asks the presenter to load the unit by id.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(PARAMS_KEY))
            showData(savedInstanceState.<Unit>getParcelable(PARAMS_KEY), mBalance);
        else
            getPresenter().onUpdateUnitInfo(mId);
        // The camera may still be writing the photo a recreated fragment is waiting for.
        if (savedInstanceState != null)
            photoFile = (File) savedInstanceState.getSerializable(PHOTO_FILE_KEY);
        // Photo notices arrive as local broadcasts with the action ph_c; the receiver stays
        // registered until onDestroyView.
        IntentFilter filter = new IntentFilter("ph_c");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updatePhotoReceiver, filter);
        return view;
    }

    private void findViews(View view) {
        // A view made again for the same fragment replaces the rows of the one before.
        alarmsTimesViews.clear();
        alarmsDaysViews.clear();
        alarmsStateViews.clear();
        alarmsContainerViews.clear();
        silentStateViews.clear();
        silentContainerViews.clear();
        silentTimesViews.clear();
        childPhotoView = view.findViewById(R.id.child_photo_image_view);
        balanceContainer = view.findViewById(R.id.settings_balance_container);
        balanceView = (TextView) view.findViewById(R.id.tv_balance);
        nameContainer = view.findViewById(R.id.settings_name_container);
        nameView = (TextView) view.findViewById(R.id.setting_name);
        contactContainer = view.findViewById(R.id.settings_contacts_container);
        localeContainer = view.findViewById(R.id.settings_container_lang);

        pedometerContainer = view.findViewById(R.id.settings_pedometr_container);
        pedometerSwitcher = view.findViewById(R.id.switcher_pd);
        pedometerResetButton = view.findViewById(R.id.set_zero_btn);

        addChildPhotoView = view.findViewById(R.id.child_photo_take_photo);

        // The order of these calls fixes the row positions: the first view added is row 0, which
        // edits element 0 of the unit's list.
        alarmsTimesViews.add((TextView) view.findViewById(R.id.setting_alarm1_time));
        alarmsTimesViews.add((TextView) view.findViewById(R.id.setting_alarm2_time));
        alarmsTimesViews.add((TextView) view.findViewById(R.id.setting_alarm3_time));
        alarmsDaysViews.add((TextView) view.findViewById(R.id.setting_alarm1_mode));
        alarmsDaysViews.add((TextView) view.findViewById(R.id.setting_alarm2_mode));
        alarmsDaysViews.add((TextView) view.findViewById(R.id.setting_alarm3_mode));
        alarmsStateViews.add((SwitchCompat) view.findViewById(R.id.switcher_al1));
        alarmsStateViews.add((SwitchCompat) view.findViewById(R.id.switcher_al2));
        alarmsStateViews.add((SwitchCompat) view.findViewById(R.id.switcher_al3));
        alarmsContainerViews.add(view.findViewById(R.id.container_al1));
        alarmsContainerViews.add(view.findViewById(R.id.container_al2));
        alarmsContainerViews.add(view.findViewById(R.id.container_al3));

        silentTimesViews.add((TextView)view.findViewById(R.id.setting_disturb1));
        silentTimesViews.add((TextView)view.findViewById(R.id.setting_disturb2));
        silentTimesViews.add((TextView)view.findViewById(R.id.setting_disturb3));
        silentStateViews.add((SwitchCompat)view.findViewById(R.id.switcher_disturb1));
        silentStateViews.add((SwitchCompat)view.findViewById(R.id.switcher_disturb2));
        silentStateViews.add((SwitchCompat)view.findViewById(R.id.switcher_disturb3));
        silentContainerViews.add(view.findViewById(R.id.container_disturb1));
        silentContainerViews.add(view.findViewById(R.id.container_disturb2));
        silentContainerViews.add(view.findViewById(R.id.container_disturb3));

        pwrSavingContainer = view.findViewById(R.id.settings_pwr_save_container);
        pwrSavingSwitcher = view.findViewById(R.id.switcher_pwr_save);
        pwrOffContainer = view.findViewById(R.id.power_btn);
        restartContainer = view.findViewById(R.id.restart_btn);

        progressView = view.findViewById(R.id.progress_bar);

    }

    //add listeners
    private void init() {
        // The day names must be loaded before any alarm row is drawn by getDaysSet.
        daysArray = getContext().getResources().getStringArray(R.array.days);
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text currently on screen is the starting value of the edit dialog.
                editName(nameView.getText().toString());
            }
        });

        pedometerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch, and the switch's own listener then writes the
                // value into the unit.
                pedometerSwitcher.setChecked(!pedometerSwitcher.isChecked());
            }
        });

        pedometerSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // renderUnit also calls setChecked, which fires this listener and writes back the
                // value it just read, so the unit does not change.
                if (mUnit == null) return;
                mUnit.getGoGpsParam().setPedometer(isChecked ? 1 : 0);
            }
        });

        pedometerResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is set to the current step count; a null count leaves the offset
                // unchanged. Nothing happens before the unit is loaded.
                if (mUnit == null) return;
                Long currentSteps = mUnit.getStepsCounter();
                if (currentSteps != null)
                    mUnit.getGoGpsParam().setPedometerStepsOffset(currentSteps);
            }
        });

        addChildPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePhoto();
            }
        });

        contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUnit == null) return;
                Intent intent = new Intent(getContext(), ContactsListActivity.class);
                // The contacts go out as a copy in a new list; the edited list comes back in
                // onActivityResult.
                intent.putParcelableArrayListExtra("data", new ArrayList<>(mUnit.getGoGpsParam().getContacts()));
                startActivityForResult(intent, SET_CONTACT_REQUEST_CODE);
            }
        });

        localeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUnit == null) return;
                Intent intent = new Intent(getContext(), SetLocaleActivity.class);
                // The current language settings go to the language screen, which returns the
                // chosen ones under SET_LOCALE_REQUEST_CODE.
                intent.putExtra("data", mUnit.getGoGpsParam().getLocaleSettings());
                startActivityForResult(intent, SET_LOCALE_REQUEST_CODE);
            }
        });

        for (int i = 0; i < alarmsContainerViews.size(); i++) {
            // The tag holds the row position, so the shared listener code knows which alarm the
            // row stands for.
            alarmsContainerViews.get(i).setTag(i);

            alarmsContainerViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mUnit == null) return;
                    Integer index = (Integer)view.getTag();
                    GoGpsAlarm alarm = mUnit.getGoGpsParam().getAlarms().get(index);
                    Intent intent = new Intent(getContext(), SetAlarmActivity.class);
                    // The position travels with the request as id and comes back in the result, so
                    // onActivityResult replaces the same alarm.
                    intent.putExtra("id", index.intValue());
                    intent.putExtra("data", alarm);
                    startActivityForResult(intent, SET_ALARM_REQUEST_CODE);
                }
            });

            alarmsStateViews.get(i).setTag(i);

            alarmsStateViews.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mUnit == null) return;
                    Integer index = (Integer)buttonView.getTag();
                    // Returning when the state already matches keeps renderUnit's own setChecked
                    // calls from touching the unit.
                    if (mUnit.getGoGpsParam().getAlarms().get(index).getState() == isChecked)
                        return;
                    mUnit.getGoGpsParam().getAlarms().get(index).setState(isChecked);
                }
            });
        }

        for (int i = 0; i < silentContainerViews.size(); i++) {
            silentContainerViews.get(i).setTag(i);

            silentContainerViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mUnit == null) return;
                    Integer index = (Integer)view.getTag();
                    GoGpsSilent silent = mUnit.getGoGpsParam().getSilent().get(index);
                    // Opens the interval dialog seeded from this period's start time, with the row
                    // position as its index.
                    showSetSilentTime(silent, index);
               }
            });

            silentStateViews.get(i).setTag(i);

            silentStateViews.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mUnit == null) return;
                    Integer index = (Integer)buttonView.getTag();
                    if (mUnit.getGoGpsParam().getSilent().get(index).getState() == isChecked)
                        return;

                    GoGpsSilent silent = mUnit.getGoGpsParam().getSilent().get(index);
                    // Whenever the state flips and the period has no end time yet, the interval
                    // dialog opens so that both ends get set.
                    silent.setState(isChecked);
                    if (silent.getEndTime() == null) {
                        showSetSilentTime(silent, index);
                    }
                }
            });
        }

        pwrSavingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwrSavingSwitcher.setChecked(!pwrSavingSwitcher.isChecked());
            }
        });

        pwrSavingSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mUnit == null) return;
                mUnit.getGoGpsParam().setPwrSaving(isChecked ? 1 : 0);
            }
        });

        pwrOffContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Power-off and restart go to the presenter with the id alone, so they work before
                // the unit is loaded and do not wait for save.
                getPresenter().onPowerOffUnit(mId);
            }
        });

        restartContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onRestartUnit(mId);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void showData(Unit unit, String balance) {
        // The unit object is replaced as a whole, so edits made to the previous one are dropped.
        mUnit = unit;
        mBalance = balance;
        unitName = unit.getName();
        renderUnit();
    }

    /**
     * Writes mUnit into the views and draws nothing until a unit with params exists; it runs after
     * every activity result and interval change, so the screen follows edits made to mUnit.
     */
    public void renderUnit() {
        if (mUnit == null || mUnit.getGoGpsParam() == null)
            return;

        // A null met anywhere in the block is logged, and the views after that point keep their
        // old values.
        try {
            getActivity().getIntent().getBooleanExtra(MainActivity.USER_RESTRICTED, true);
            mUnit.isFree();
            // The balance row is hidden whenever the unit is drawn, though its text is still set.
            balanceContainer.setVisibility(View.GONE);
            balanceView.setText(mBalance);
            nameView.setText(unitName);

            GoGpsParams params = mUnit.getGoGpsParam();
            if (params.getAlarms() != null) {
                // At most three alarms are drawn, one per row; extra alarms are not shown, and
                // with fewer, the remaining rows keep what they showed before.
                for (int i = 0; i < params.getAlarms().size() && i < 3; i++) {
                    GoGpsAlarm alarm = params.getAlarms().get(i);
                    alarmsTimesViews.get(i).setText(alarm.getTimeText());
                    alarmsDaysViews.get(i).setText(getDaysSet(alarm.getDaysSetByte()));
                    alarmsStateViews.get(i).setChecked(alarm.getState());
                }
            }

            if (params.getSilent() != null) {
                for (int i = 0; i < params.getSilent().size() && i < 3; i++) {
                    GoGpsSilent silent = params.getSilent().get(i);
                    // Example: start 22:00 and no end time gives the text 22:00 - with nothing
                    // after the dash.
                    silentTimesViews.get(i).setText(silent.getStartTime() + " - " + (silent.getEndTime() != null ? silent.getEndTime() : ""));
                    silentStateViews.get(i).setChecked(silent.getState());
                }
            }

            pedometerSwitcher.setChecked(params.getPedometer() != 0);
            pwrSavingSwitcher.setChecked(params.getPwrSaving() != 0);

            String photo = mUnit.getPhoto();
            // An empty or null path leaves the current image in place; a path is loaded as a local
            // file.
            if (!TextUtils.isEmpty(photo)) {
                Uri uri = Uri.fromFile(new File(photo));
                Picasso.get().load(uri)
                        .into(childPhotoView);
            }
        }
        catch (NullPointerException ex) {
            logger.error(Log.getStackTraceString(ex));
        }
    }

    @Override
    public void completed() {
        // Called by the presenter once it is done; closes the screen as the back key would.
        getActivity().onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_ALARM_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    GoGpsAlarm alarm = data.getParcelableExtra(Intent.EXTRA_RETURN_RESULT);
                    // The id comes back from the alarm screen; 0 is used when it is missing.
                    int index = data.getIntExtra("id", 0);
                    mUnit.getGoGpsParam().getAlarms().set(index, alarm);
                }
                break;
            }
            case SET_CONTACT_REQUEST_CODE: {
                if(resultCode==Activity.RESULT_OK){
                    ArrayList contacts = data.getParcelableArrayListExtra(Intent.EXTRA_RETURN_RESULT);
                    // The list is emptied and refilled rather than replaced, so the params keep
                    // the same list object.
                    mUnit.getGoGpsParam().getContacts().clear();
                    mUnit.getGoGpsParam().getContacts().addAll(contacts);
                }
                break;
            }
            case SET_LOCALE_REQUEST_CODE:
                if(resultCode==Activity.RESULT_OK){
                    GoGpsLocale locale = data.getParcelableExtra(Intent.EXTRA_RETURN_RESULT);
                    mUnit.getGoGpsParam().setLocaleSettings(locale);
                }
                break;

            case REQUEST_IMAGE_CAMERA_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    cameraResult();
                }
                break;

            case REQUEST_IMAGE_GALLERY_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri picUri = data.getData();
                    // The picked content URI is turned into a file path; a null path leaves the
                    // photo unchanged in galleryResult.
                    String filePath = getRealPathFromURI(picUri);
                    galleryResult(filePath);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

        renderUnit();
    }

    /**
     * Converts the start time HH:MM to seconds, for example 07:30 gives 7 * 3600 + 30 * 60 =
     * 27000, and opens the dialog with that value as both start and end. A null start, or text
     * that does not split into exactly two parts on the colon, opens nothing.
     */
    private void showSetSilentTime(GoGpsSilent silent, int index) {
        String start = silent.getStartTime();
        if (start != null) {
            String[] text = start.split(":");
            if (text.length == 2) {
                int secs = Integer.valueOf(text[0].trim()) * 3600 + Integer.valueOf(text[1].trim()) * 60;
                // Any dialog still open is detached and closed first, so only one dialog can
                // report an interval.
                if (dialog != null) {
                    dialog.setOnDateSetListener(null);
                    dialog.dismiss();
                }
                dialog = TimeIntervalDialogFragment.newInstance(index, secs, secs);
                dialog.show(getFragmentManager(), "time_interval_dialog");
                dialog.setOnDateSetListener(this);
            }
        }
    }

    @Override
    public void onDateTimeInterval(int index, int startSec, int endSec) {
        GoGpsSilent silent = mUnit.getGoGpsParam().getSilent().get(index);
        silent.setStartTime(getTextString(startSec));
        silent.setEndTime(getTextString(endSec));
        renderUnit();
    }

    /**
     * Seconds to HH:MM with leftover seconds dropped: 27000 gives h = 7 and m = (27000 % 3600) /
     * 60 = 30, so 07:30, and 27059 gives the same.
     */
    private String getTextString(int secs) {
        int h = secs/3600;
        int m = (secs % 3600) / 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Two special flag values map to the single entries 7 and 8; any other value is read as a bit
     * set where bit i adds day name i. Example: 5 has bits 0 and 2, giving entries 0 and 2 joined
     * with no separator, unless 5 equals one of the special values.
     */
    private String getDaysSet(int flag) {
        StringBuilder dayText = new StringBuilder();
        if (flag == GoGpsAlarm.ALARM_DAYS_SET_EVERYDAY) {
            dayText.append(daysArray[7]);
        }
        else if (flag == GoGpsAlarm.ALARM_DAYS_SET_ONCE) {
            dayText.append(daysArray[8]);
        }
        else {
            for (byte i = 0; i < 7; i++) {
                if ((flag & (1 << i)) != 0) {
                    dayText.append(daysArray[i]);
                }
            }
        }
        return dayText.toString();
    }

    private void editName(String text) {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.content_dialog_edit_name, null, false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_unit_name);
        builder.setView(v);
        ((EditText) v.findViewById(R.id.name_edit_text)).setText(text);
        // OK writes the name to the unit and the screen, and it reaches storage only on save;
        // Cancel changes nothing.
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mUnit == null) return;
                EditText nameEdit = (EditText) v.findViewById(R.id.name_edit_text);
                unitName = nameEdit.getText().toString();
                mUnit.setName(unitName);
                nameView.setText(unitName);
            }
        });
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.create().show();
    }

    @Override
    public void unitDeleted() {
        // Posted as sticky, so a subscriber that registers later still receives the deleted id.
        EventBus.getDefault().postSticky(new DeleteUnitEvent(mId));
    }

    @Override
    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void save() {
        // A save requested while another is running is skipped rather than queued.
        if (!getPresenter().saveUnitInProgress())
            getPresenter().saveUnitSettings(mId, mUnit);
    }

    public boolean isChangesSaved() {
        // Asks the presenter whether mUnit differs from what is stored for this id.
        return !getPresenter().isParamsChanged(mId, mUnit);
    }

    public boolean isChangesSavedInProgress() {
        return getPresenter().saveUnitInProgress();
    }

    /**
     * The whole unit, unsaved edits included, is kept so that onCreateView can restore it without
     * a reload; a unit not loaded yet is loaded again. The camera's target file is kept too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mUnit != null) outState.putParcelable(PARAMS_KEY, mUnit);
        outState.putSerializable(PHOTO_FILE_KEY, photoFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updatePhotoReceiver);
        if (dialog != null) {
            // The listener is cleared before dismissing, so the closing dialog cannot write into
            // the unit.
            dialog.setOnDateSetListener(null);
            dialog.dismiss();
        }
        // A pending camera permission answer is dropped, so it cannot start the camera after the
        // view is gone.
        if (!permissionSubscription.isUnsubscribed()) permissionSubscription.unsubscribe();
        super.onDestroyView();
    }

    /**
     * Starts already unsubscribed, so takePhoto and onDestroyView can test it without a null
     * check.
     */
    Subscription permissionSubscription = Subscriptions.unsubscribed();
    private void changePhoto() {
        // From API 29 the choice dialog opens without asking for storage permissions.
        if (Build.VERSION.SDK_INT >= 29) {
            showChangeAvatarDialog();
        }
        else if (Build.VERSION.SDK_INT >= 23) {
            // If either storage permission is missing, both are requested and the choice dialog is
            // not shown on this tap.
            if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            else {
                showChangeAvatarDialog();
            }
        }
        else {
            // Below API 23 permissions are granted at install, so the dialog opens directly.
            showChangeAvatarDialog();
        }
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showChangeAvatarDialog() {
        String[] items = new String[]{getString(R.string.settings_unit_create_photo), getString(R.string.settings_unit_pick_photo)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item 0 is the camera and item 1 the gallery, in the order of the items array.
                switch (which) {
                    case 0: {
                        takePhoto();
                        break;
                    }
                    case 1: {
                        getFromGallery();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    private void takePhoto() {
        // Only one permission request is followed at a time; an earlier one is cancelled first.
        if (!permissionSubscription.isUnsubscribed())
            permissionSubscription.unsubscribe();
        permissionSubscription = RxPermissions.getInstance(getActivity()).request(Manifest.permission.CAMERA)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean granted) {
                        // A denial, like an error, ends the request here with no message to the
                        // user.
                        if (granted) {
                            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Nothing starts when no activity can take a picture.
                            if (takePicture.resolveActivity(getActivity().getPackageManager()) != null) {
                                takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The target file is chosen before the camera starts and kept in
                                // photoFile, which cameraResult reads on return.
                                photoFile = generateImagePath(generateImageName("ch_photo", "jpeg"));
                                // The camera is given a content URI from the app's FileProvider
                                // authority rather than the file path.
                                Uri photoURI = FileProvider.getUriForFile(getContext(), "ru.rallerel.gelios.gogpsme.provider", photoFile);
                                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePicture, PackageManager.MATCH_DEFAULT_ONLY);
                                // Write and read rights on the URI go to every package that can
                                // answer the intent, since the one the user picks is not known in
                                // advance.
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                startActivityForResult(takePicture, REQUEST_IMAGE_CAMERA_CAPTURE);
                            }
                        }
                    }
                });
    }

    private void getFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_GALLERY_CAPTURE);
    }

    /**
     * The file is placed in a Camera folder under the public DCIM directory.
     */
    private File generateImagePath(String filename) {
        File dir = getImagesDirectory();
        return new File(dir, filename);
    }

    private File getImagesDirectory() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + "Camera");
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells the two apart; on failure only a log line is written and the path is still
        // returned.
        if (!file.mkdirs() && !file.isDirectory()) {
            Log.e("mkdir", "Directory not created");
        }
        return file;
    }

    private String generateImageName(String prefix, String extension) {
        // The name carries the time to the second in a 24-hour clock, so two captures in the same
        // second get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.ENGLISH);
        String dateTime = sdf.format(new Date());
        return prefix +"_"+ dateTime + "." + extension;
    }

    private void cameraResult() {
        // Returns when the unit is not loaded; otherwise the photo path is the file the camera was
        // told to write.
        if (mUnit == null) return;
        String filePath = photoFile.getPath();
        mUnit.setPhoto(filePath);
        renderUnit();
    }

    private void galleryResult(String filePath) {
        if (mUnit == null || filePath == null) return;
        mUnit.setPhoto(filePath);
        renderUnit();
    }

    /**
     * Reads the DATA column of the first row the resolver returns for the picked image; null when
     * there is no such row or column.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentURI, proj, null, null, null);
        String picPath = null;
        if (cursor != null) {
            int column = cursor.getColumnIndex(proj[0]);
            if (cursor.moveToFirst() && column >= 0) picPath = cursor.getString(column);
            cursor.close();
        }
        return picPath;
    }

    /**
     * Handles the ph_c notice: only a notice whose id matches the loaded unit is used, and a
     * missing id reads as -1.
     */
    private BroadcastReceiver updatePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("LoadPhotoService notify received");
            long id = intent.getLongExtra("id", -1);
            String path = intent.getStringExtra("path");
            if (mUnit != null && id == mUnit.getId()) {
                logger.debug("LoadPhotoService: notify id:" + id );
                mUnit.setPhoto(path);
                // The presenter is told the path after it is stored in the unit.
                getPresenter().onUnitPhotoSaved(path);
            }
        }
    };
}
