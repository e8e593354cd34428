/*
 * Lets the user view and edit one tracker unit's settings (name, photo, contacts, locale and power
 * saving) and send power-off and restart commands. onCreateView reads the unit id from the
 * arguments, wires the click listeners and a presenter, then either restores the edited Unit from
 * saved state or asks the presenter to load it, which answers through showData. Every edit changes
 * the shared mUnit in place and is redrawn by renderUnit. Child activities for contacts, locale,
 * camera and gallery report back through onActivityResult, and a local broadcast can replace the
 * photo path. The hosting activity calls save, isChangesSaved and isChangesSavedInProgress, which
 * hand mUnit to the presenter.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.text.Format;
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
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsLocale;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsParams;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsSilent;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitSettingsPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitSettingsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitSettingView;
import ru.rallerel.gelios.gogpsme.ui.activity.ContactsListActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SetLocaleActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsUnitActivity;
import ru.rallerel.gelios.gogpsme.ui.events.DeleteUnitEvent;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/**
 * Serves as the presenter's view, as the receiver of silent-period time intervals and as the host
 * activity's editor. mUnit stays null until loaded, and most handlers return early while it is.
 */
public class SettingsTrackerFragment extends BaseFragment<UnitSettingsPresenter>
        implements UnitSettingView, TimeIntervalDialogFragment.OnDateTimeIntervalListener, SettingsUnitActivity.Editor {

    /**
     * The request codes only need to differ from each other so onActivityResult can tell the four
     * child activities apart.
     */
    private static final int SET_CONTACT_REQUEST_CODE = 45;
    private static final int SET_LOCALE_REQUEST_CODE = 46;
    private static final int REQUEST_IMAGE_CAMERA_CAPTURE = 133;
    private static final int REQUEST_IMAGE_GALLERY_CAPTURE = 134;
    /**
     * UNIT_ID_KEY and NAME_KEY are argument keys written by newInstance; PARAMS_KEY keys the
     * parcelled Unit in saved state.
     */
    public static final String PARAMS_KEY = "params", UNIT_ID_KEY = "id", NAME_KEY = "name";
    private static final String PHOTO_FILE_KEY = "photo_file";
    private View balanceContainer, contactContainer, nameContainer, pwrOffContainer;
    private View localeContainer, pwrSavingContainer, restartContainer;
    private TextView balanceView, nameView;
    private SwitchCompat pwrSavingSwitcher;
    private ViewGroup progressView;
    private ImageView addChildPhotoView, childPhotoView;
    private Logger logger = LoggerFactory.getLogger(SettingsTrackerFragment.class);
    /**
     * Working copy of the unit that every edit mutates and that save and isChangesSaved hand to
     * the presenter; null until showData runs.
     */
    private Unit mUnit = null;
    private long mId;
    /**
     * Stays empty on a recreated instance, so the restore path in onCreateView shows an empty
     * balance.
     */
    private String mBalance = "";
    /**
     * Name shown in the name row, kept apart from mUnit and set by showData and by the name
     * dialog.
     */
    private String unitName;
    /**
     * Camera output target chosen in takePhoto and read back by cameraResult once the camera
     * reports success.
     */
    File photoFile;
    /**
     * Starts unsubscribed, so the first isUnsubscribed check in takePhoto or onDestroyView skips
     * unsubscribe.
     */
    Subscription permissionSubscription = Subscriptions.unsubscribed();

    /**
     * Only the id and the name go into the arguments; the full unit is loaded later through the
     * presenter.
     */
    public static SettingsTrackerFragment newInstance(Unit unit) {
        Bundle args = new Bundle();
        args.putLong(UNIT_ID_KEY, unit.getId());
        args.putString(NAME_KEY, unit.getName());
        SettingsTrackerFragment fragment = new SettingsTrackerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SettingsTrackerFragment newInstance(long unitId, String unitName) {
        Bundle args = new Bundle();
        args.putLong(UNIT_ID_KEY, unitId);
        args.putString(NAME_KEY, unitName);
        SettingsTrackerFragment fragment = new SettingsTrackerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_tracker_settings, container, false);
        // Needs arguments carrying UNIT_ID_KEY, as newInstance provides.
        mId = getArguments().getLong(UNIT_ID_KEY);
        // findViews must run before init, because init attaches listeners to the fields that
        // findViews fills.
        findViews(result);
        init();
        // The presenter is set before the branch below, because the load path calls getPresenter.
        setPresenter(new UnitSettingsPresenterImpl(getContext(), this, LoadPhotoInteractorImpl.getInstance()));
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAMS_KEY)) {
            // A restored unit is shown directly, keeping unsaved edits; mBalance is still empty at
            // this point.
            showData(savedInstanceState.<Unit>getParcelable(PARAMS_KEY), mBalance);
        } else {
            getPresenter().onUpdateUnitInfo(mId);
        }
        // The camera may still be writing the photo a recreated fragment is waiting for.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable(PHOTO_FILE_KEY);
        }
        IntentFilter filter = new IntentFilter("ph_c");
        // Registered once per created view and unregistered in onDestroyView, so the two stay
        // paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updatePhotoReceiver, filter);
        return result;
    }

    private void findViews(View root) {
        childPhotoView = root.findViewById(R.id.child_photo_image_view);
        balanceContainer = root.findViewById(R.id.settings_balance_container);
        balanceView = root.findViewById(R.id.tv_balance);
        contactContainer = root.findViewById(R.id.settings_contacts_container);
        nameContainer = root.findViewById(R.id.settings_name_container);
        nameView = root.findViewById(R.id.setting_name);
        pwrOffContainer = root.findViewById(R.id.power_btn);
        localeContainer = root.findViewById(R.id.settings_container_lang);
        addChildPhotoView = root.findViewById(R.id.child_photo_take_photo);
        pwrSavingContainer = root.findViewById(R.id.settings_pwr_save_container);
        pwrSavingSwitcher = root.findViewById(R.id.switcher_pwr_save);
        restartContainer = root.findViewById(R.id.restart_btn);
        progressView = root.findViewById(R.id.progress_bar);
    }

    private void init() {
        // Opens the rename dialog prefilled with the name currently displayed.
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editName(nameView.getText().toString());
            }
        });
        addChildPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePhoto();
            }
        });
        localeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until mUnit has been loaded; the current locale settings are passed
                // in and the chosen ones come back in onActivityResult.
                if (mUnit == null) return;
                Intent localeIntent = new Intent(getContext(), SetLocaleActivity.class);
                localeIntent.putExtra("data",
                        mUnit.getGoGpsParam().getLocaleSettings());
                startActivityForResult(localeIntent, SET_LOCALE_REQUEST_CODE);
            }
        });
        contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit == null) return;
                Intent contactIntent = new Intent(getContext(), ContactsListActivity.class);
                // The contacts are copied into a new ArrayList for the parcelable extra; the
                // edited list comes back in onActivityResult.
                contactIntent.putParcelableArrayListExtra(
                        "data", new ArrayList<>(mUnit.getGoGpsParam().getContacts()));
                contactIntent.putExtra("count", true);
                contactIntent.putExtra("IS_TRACKER", true);
                startActivityForResult(contactIntent, SET_CONTACT_REQUEST_CODE);
            }
        });
        pwrSavingContainer.setOnClickListener(new View.OnClickListener() {
            // Toggling the switch fires its checked-change listener, so a tap on the row and a tap
            // on the switch both update the unit.
            @Override
            public void onClick(View v) {
                pwrSavingSwitcher.setChecked(!pwrSavingSwitcher.isChecked());
            }
        });
        // Also fires when renderUnit sets the state from the params, which writes the same value
        // back. Power saving is stored as 1 for on and 0 for off.
        pwrSavingSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (mUnit == null) return;
                mUnit.getGoGpsParam().setPwrSaving(isChecked ? 1 : 0);
            }
        });
        pwrOffContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Power-off and restart go straight to the presenter with the unit id and do not
                // need mUnit to be loaded.
                getPresenter().onPowerOffUnit(mId);
            }
        });
        restartContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        mUnit = unit;
        mBalance = balance;
        unitName = mUnit.getName();
        renderUnit();
    }

    /**
     * Redraws only when the unit and its params exist. The balance row is hidden in every case,
     * the switch is on when pwrSaving is non-zero, and a non-empty photo path is loaded from a
     * local file with Picasso. An empty path leaves the image already shown. A
     * NullPointerException inside is logged instead of thrown.
     */
    public void renderUnit() {
        if (mUnit != null && mUnit.getGoGpsParam() != null) {
            try {
                getActivity().getIntent().
                        getBooleanExtra(MainActivity.USER_RESTRICTED, true);
                mUnit.isFree();
                balanceContainer.setVisibility(View.GONE);
                balanceView.setText(mBalance);
                nameView.setText(unitName);
                GoGpsParams params = mUnit.getGoGpsParam();
                pwrSavingSwitcher.setChecked(params != null && params.getPwrSaving() != 0);
                String picPath = mUnit.getPhoto();
                if (!TextUtils.isEmpty(picPath)) {
                    // The photo path is read as a local file path, as set by cameraResult,
                    // galleryResult or the photo broadcast.
                    Uri takenPhotoUri = Uri.fromFile(new File(picPath));
                    Picasso.get().load(takenPhotoUri).into(childPhotoView);
                }
            } catch (NullPointerException e) {
                logger.error(Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void completed() {
        getActivity().onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case SET_CONTACT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList contacts =
                            data.getParcelableArrayListExtra(
                                    Intent.EXTRA_RETURN_RESULT);
                    // Clearing and refilling keeps the same list object held by the params,
                    // replacing its contents with the returned contacts.
                    mUnit.getGoGpsParam().getContacts().clear();
                    mUnit.getGoGpsParam().getContacts().addAll(contacts);
                }
                break;
            case SET_LOCALE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    GoGpsLocale locale = data.getParcelableExtra(Intent.EXTRA_RETURN_RESULT);
                    // The returned locale settings replace the previous ones as a whole.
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
                    Uri selectedImage = data.getData();
                    // The gallery returns a content URI, which is resolved to a file path through
                    // MediaStore; galleryResult ignores a null path.
                    String filePath = getRealPathFromURI(selectedImage);
                    galleryResult(filePath);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        renderUnit();
    }

    @Override
    public void onDateTimeInterval(int silentIndex, final int startSeconds, final int endSeconds) {
        // silentIndex indexes the silent periods list; the values are written back as "HH:mm"
        // strings.
        GoGpsSilent silent = mUnit.getGoGpsParam().getSilent().get(silentIndex);
        // Example: 27000 seconds becomes "07:30" and 64800 becomes "18:00".
        silent.setStartTime(getTextString(startSeconds));
        silent.setEndTime(getTextString(endSeconds));
        renderUnit();
    }

    /**
     * Hours come from whole 3600-second blocks and minutes from the remainder, and leftover
     * seconds are dropped: 3599 gives "00:59". Values of 86400 or more give hours above 23, so
     * 90000 gives "25:00".
     */
    private String getTextString(int intervalInSeconds) {
            int hour = intervalInSeconds / 3600;
            int rem = intervalInSeconds % 3600;
            int minute = rem / 60;
            return String.format("%02d:%02d", hour, minute);
        }

    /**
     * On OK the typed text goes to unitName, mUnit and the name row together; Cancel discards it.
     * If the unit has not loaded, OK changes nothing.
     */
    private void editName(String name) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.content_dialog_edit_name, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_unit_name);
        builder.setView(dialogView);
        EditText nameEt = dialogView.findViewById(R.id.name_edit_text);
        nameEt.setText(name);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                EditText nameEdit = dialogView.findViewById(R.id.name_edit_text);
                if (mUnit == null) return;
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
        EventBus.getDefault().postSticky(new DeleteUnitEvent(mId));
    }

    @Override
    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void save() {
        // Skips the call while a save is running, so the same unit is never saved twice at once.
        if (!getPresenter().saveUnitInProgress()) {
            getPresenter().saveUnitSettings(mId, mUnit);
        }
    }

    public boolean isChangesSaved() {
        // True when the presenter finds no difference between mUnit and the stored settings for
        // mId.
        return !getPresenter().isParamsChanged(mId, mUnit);
    }

    public boolean isChangesSavedInProgress() {
        return getPresenter().saveUnitInProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated view restores the edited unit instead of reloading it; a unit not
        // loaded yet is loaded again.
        if (mUnit != null) outState.putParcelable(PARAMS_KEY, mUnit);
        // photoFile may be null when no camera capture was started; File is Serializable, so it
        // fits in the bundle.
        outState.putSerializable(PHOTO_FILE_KEY, photoFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView. Cancelling a pending permission request keeps
        // its callback from launching the camera after the view is gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updatePhotoReceiver);
        if (!permissionSubscription.isUnsubscribed()) {
            permissionSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    private void changePhoto() {
        // The item order must match the cases below: index 0 opens the camera and index 1 opens
        // the gallery.
        String[] photoItems = {
                getString(R.string.settings_unit_create_photo),
                getString(R.string.settings_unit_pick_photo)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(photoItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        getFromGallery();
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    private void takePhoto() {
        // Only one permission request is kept live; an earlier pending one is cancelled before a
        // new one starts.
        if (!permissionSubscription.isUnsubscribed()) {
            permissionSubscription.unsubscribe();
        }
        // The result is delivered on the main thread. On a grant, and only if a camera app can
        // handle the intent, a timestamped file is made and passed as EXTRA_OUTPUT. A denial or a
        // missing camera app does nothing, and errors are ignored by the empty onError.
        permissionSubscription = RxPermissions.getInstance(getActivity())
                .request(Manifest.permission.CAMERA)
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
                        if (granted) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                String fileName = generateImageName("ch_photo", "jpeg");
                                // Set before the camera starts, so cameraResult and
                                // onSaveInstanceState both see the target file.
                                photoFile = generateImagePath(fileName);
                                // FileProvider turns the file into a content URI; the authority
                                // must match a provider declared for the app.
                                Uri photoURI = FileProvider.getUriForFile(getContext(),
                                        "ru.rallerel.gelios.gogpsme.provider",
                                        photoFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                // every camera app that can handle the intent needs access to the output file
                                List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                                        .queryIntentActivities(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    getContext().grantUriPermission(packageName, photoURI,
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                }
                                startActivityForResult(intent, REQUEST_IMAGE_CAMERA_CAPTURE);
                            }
                        }
                    }
                });
    }

    private void getFromGallery() {
        // ACTION_PICK with an image MIME type; the chosen item's URI comes back as the result
        // intent's data.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, REQUEST_IMAGE_GALLERY_CAPTURE);
    }

    private File generateImagePath(String fileName) {
        return new File(getImagesDirectory(), fileName);
    }

    /**
     * Returns the Camera folder under the public DCIM directory. mkdirs also returns false when
     * the folder already exists, hence the isDirectory check; a failure is only logged, and the
     * path is returned anyway.
     */
    private File getImagesDirectory() {
        File storagePath = new File(Environment.
                getExternalStoragePublicDirectory (Environment.DIRECTORY_DCIM).getPath()
                + "/Camera");
        if (!storagePath.mkdirs()) {
            if (!storagePath.isDirectory()) {
                Log.e("mkdir", "Directory not created");
            }
        }
        return storagePath;
    }

    private String generateImageName(String prefix, String suffix) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is; the pattern gives
        // day-month-year-hour(0-23)-minute-second.
        Format format = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.ENGLISH);
        // Builds prefix, underscore, timestamp, dot and suffix, so names only differ when taken in
        // different seconds.
        return prefix + "_" + format.format(new Date()) + "." + suffix;
    }

    /**
     * The camera wrote into photoFile, so its path becomes the unit's photo; nothing happens if
     * the unit has not loaded.
     */
    private void cameraResult() {
        if (mUnit == null) return;
        String filePath = photoFile.getPath();
        mUnit.setPhoto(filePath);
        renderUnit();
    }

    private void galleryResult(String filePath) {
        // Ignores the result when the unit has not loaded or the URI resolved to no path.
        if (mUnit == null || filePath == null) return;
        mUnit.setPhoto(filePath);
        renderUnit();
    }

    private String getRealPathFromURI(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Only the DATA column is requested from the content resolver.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        // Only the first row is read; the DATA column holds the file path that galleryResult
        // stores. With no row or no such column the path is null.
        String picturePath = null;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (cursor.moveToFirst() && columnIndex >= 0) picturePath = cursor.getString(columnIndex);
            cursor.close();
        }
        return picturePath;
    }

    /**
     * Handles the local broadcast registered in onCreateView. The intent carries the unit id (-1
     * when missing) and a photo path. Only a matching loaded unit takes the new path, and the
     * presenter is told it was saved; no redraw happens here.
     */
    private BroadcastReceiver updatePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("LoadPhotoService notify received");
            long id = intent.getLongExtra("id", -1);
            String path = intent.getStringExtra("path");
            if (mUnit != null && id == mUnit.getId()) {
                logger.debug("LoadPhotoService: notify id:" + id);
                mUnit.setPhoto(path);
                getPresenter().onUnitPhotoSaved(path);
            }
        }
    };
}
