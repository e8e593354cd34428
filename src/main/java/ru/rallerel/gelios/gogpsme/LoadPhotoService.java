package ru.rallerel.gelios.gogpsme;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.mvp.model.ApiHelper;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Keeps unit photos in Realm in step with the server. It downloads photos for new or changed units
 * and stores them as files. It uploads a photo picked on the device. It broadcasts
 * ACTION_LOAD_PHOTO_COMPLETED with the unit id and file path.
 */
public class LoadPhotoService extends Service {
    public static final String ACTION_LOAD_PHOTO_COMPLETED = "ph_c";
    public static final String PHOTO_PATH_KEY = "path";
    public static final String UNIT_ID_KEY = "id";
    public static final String NEED_CLEANUP_KEY = "delete";
    public static final int UNIT_PHOTO_TARGET_WIDTH = 140;
    private static final Logger logger = LoggerFactory.getLogger(LoadPhotoService.class);
    CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Each Pair is (unit id, flag), and an id above zero makes the scanner fetch that unit's
     * photo. The flag is true when the request follows an upload from this service. It is created
     * in the constructor so it exists before the scanner and the Realm listener use it.
     */
    volatile PublishSubject<Pair<Long, Boolean>> unitUpdatePublisher;

    RealmResults<Unit> units;
    private Subscription scannerSubscription;
    Realm realm;
    ApiHelper api;

    /**
     * Queues a download for each unit inserted into Realm. Changes and deletions are ignored, so
     * an existing unit is refreshed only by startUpdateUnit or after an upload.
     */
    OrderedRealmCollectionChangeListener listener = new OrderedRealmCollectionChangeListener<RealmResults<Unit>>() {
        @Override
        public void onChange(RealmResults<Unit> results, OrderedCollectionChangeSet changeSet) {
            if (changeSet.getInsertions().length > 0) {
                for (int i = 0; i < changeSet.getInsertions().length; i++) {
                    unitUpdatePublisher.onNext(new Pair<>(results.get(changeSet.getInsertions()[i]).getId(), false));
                }
            }
        }
    };

    public LoadPhotoService() {
        // This Realm is tied to the thread that opens it, so all transactions on it are moved to
        // the main thread below. It is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        api = new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance());
        // An already-unsubscribed placeholder, so onDestroy can test isUnsubscribed even if
        // createScanner never assigned a real one.
        scannerSubscription = Subscriptions.unsubscribed();
        unitUpdatePublisher = PublishSubject.create();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("LoadPhotoService: start");
        // Order matters: the scanner must subscribe to unitUpdatePublisher before startUpdateUnit
        // and the Realm listener push ids, because a PublishSubject drops items emitted while
        // nobody is subscribed.
        init();
    }

    private void init() {
        createScanner();
        startInsertUnitListener();
        startUpdateUnit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, or one without a positive UNIT_ID_KEY, starts no upload.
        long id = -1;
        String path = "";
        boolean needCleanup = false;

        if (intent != null) {
            id = intent.getLongExtra(UNIT_ID_KEY, -1);
            path = intent.getStringExtra(PHOTO_PATH_KEY);
            needCleanup = intent.getBooleanExtra(NEED_CLEANUP_KEY, false);
        }

        if (id > 0) {
            subscriptions.add(createSavePhotoSubscr(id, path));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void createScanner() {
        // Long-lived pipeline that turns each unit id into one download. The leading (-1, false)
        // only yields a 0. Every outcome, success or failure, becomes a single 0, so one failing
        // unit does not end the stream. Up to 500 pending ids are buffered for bursts from
        // startUpdateUnit.
        scannerSubscription =
                Observable.just(new Pair<>(-1L, false))
                        .mergeWith(unitUpdatePublisher)
                        .onBackpressureBuffer(500)
                        .observeOn(Schedulers.computation())
                        .flatMap(new Func1<Pair<Long, Boolean>, Observable<Long>>() {
                            @Override
                            public Observable<Long> call(Pair<Long, Boolean> pair) {
                                final long id = pair.first;
                                if (id > 0) {
                                    logger.debug("LoadPhotoService: start id:" + id);
                                    return api
                                            .getUnitPhoto(id)
                                            .map(new Func1<String, String>() {
                                                @Override
                                                public String call(String photo) {
                                                    logger.debug("LoadPhotoService: loaded id:" + id);
                                                    // The server sends the literal "false" when the unit
                                                    // has no photo. An empty path is then stored and no
                                                    // broadcast is sent.
                                                    if (photo.equals("false")) {
                                                        logger.debug("LoadPhotoService: no image id:" + id);
                                                        return "";
                                                    }
                                                    return savePhotoFile(id, photo);
                                                }
                                            })
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnNext(new Action1<String>() {
                                                @Override
                                                public void call(String path) {
                                                    logger.debug("LoadPhotoService: saved:" + id + " path:" + path);
                                                    // Runs on the main thread because realm belongs to
                                                    // the thread that created it.
                                                    realm.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            Unit unit = realm.where(Unit.class).equalTo("id", id).findFirst();
                                                            unit.setPhoto(path);
                                                        }
                                                    });

                                                    if (!TextUtils.isEmpty(path)) {
                                                        notifyIconUpdated(id, path);
                                                    }
                                                }
                                            })
                                            .observeOn(Schedulers.computation())
                                            .flatMap(new Func1<String, Observable<Long>>() {
                                                @Override
                                                public Observable<Long> call(String s) {
                                                    logger.debug("LoadPhotoService: end id:" + id);
                                                    return Observable.just(0L);
                                                }
                                            })
                                            .onErrorResumeNext(new Func1<Throwable, Observable<Long>>() {
                                                @Override
                                                public Observable<Long> call(Throwable throwable) {
                                                    logger.debug("LoadPhotoService: id:" + id + " error:" + throwable.getMessage());
                                                    return Observable.just(0L);
                                                }
                                            });
                                } else {
                                    return Observable.just(0L);
                                }
                            }
                        })
                        .onErrorResumeNext(new Func1<Throwable, Observable<Long>>() {
                            @Override
                            public Observable<Long> call(Throwable throwable) {
                                logger.debug("LoadPhotoService: error:" + throwable.getMessage());
                                return Observable.just(0L);
                            }
                        })
                        .publish()
                        .connect();
    }

    /**
     * Writes the decoded image under appDir/.go_gps/photo/ and returns its path. The name is
     * "photo_" plus the MD5 of the received text, so the same data always maps to the same file
     * and samePhoto can match it by name. I/O errors are rethrown unchecked so the scanner's error
     * handler catches them.
     */
    private static String savePhotoFile(long id, String photo) {
        String md5 = calcMd5(photo);
        String dirPath = MainPrefs.INSTANCE.getAppDir() + "/.go_gps/photo/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String filePath = dirPath + "photo_" + md5 + ".png";
        BufferedInputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new ByteArrayInputStream(LoadPhotoService.decode(photo)));
            out = new BufferedOutputStream(new FileOutputStream(filePath));

            //копируем данные
            byte[] buffer = new byte[1024];
            int lengthRead;
            while ((lengthRead = in.read(buffer, 0, 1024)) != -1) {
                out.write(buffer, 0, lengthRead);
            }
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filePath;
    }

    /**
     * Returns the MD5 of the string's bytes in the default charset as 32 lowercase hex characters.
     * Each byte is zero-padded, e.g. 0x0a gives "0a". Returns "" only when MD5 is unavailable.
     */
    public static String calcMd5(String photo) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(photo.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < messageDigest.length; ++i) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                md5.append(h);
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Inverse of encode: "%2F" is turned back into "/" before Base64 decoding.
     */
    private static byte[] decode(String base64) {
        return Base64.decode(base64.replace("%2F", "/"), Base64.DEFAULT);
    }

    /**
     * Base64 with every "/" written as "%2F". The md5 sent with an upload is computed over this
     * escaped text.
     */
    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT).replace("/", "%2F");
    }

    /**
     * Обновляем фотки при добавлении записи о новом трекере
     */
    private void startInsertUnitListener() {
        // Kept in a field because Realm delivers change notifications only while the results
        // object stays referenced. The listener is removed in onDestroy.
        units = realm.where(Unit.class).findAll();
        units.addChangeListener(listener);
    }

    /**
     * Runs once at start. It queues a download for each unit whose stored file name lacks the
     * server md5. It deletes photo files that no unit refers to. Units without GoGpsParam keep
     * their file but are never queued here.
     */
    private void startUpdateUnit() {
        if (units.size() > 0) {
            //выбираем фотки которые есть на диске и разница списков оставшиеся фотки помечаем на удаление
            List<String> unusedPhotos = getPhotoList();
            for (Unit unit : units) {
                if (unit.getPhoto() != null) {
                    // Works only because getPhotoList and savePhotoFile build identical paths (dir
                    // + "/" + name). A mismatch would delete a file still in use.
                    unusedPhotos.remove(unit.getPhoto());
                }
                if (unit.getGoGpsParam() == null) {
                    continue;
                }
                String md5 = unit.getGoGpsParam().getPhotoMd5();
                if (!samePhoto(unit.getPhoto(), md5)) {
                    unitUpdatePublisher.onNext(new Pair<>(unit.getId(), false));
                }
            }
            //чистим ненужные фотки
            removePhotoList(unusedPhotos);
        }
    }

    /**
     * Full paths of all files in the photo directory. The list is empty if the directory is
     * missing or listing fails.
     */
    private List<String> getPhotoList() {
        List<String> photos = new ArrayList<>();
        try {
            String dirPath = MainPrefs.INSTANCE.getAppDir() + "/.go_gps/photo";
            File dir = new File(dirPath);
            dirPath += "/";
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    photos.add(dirPath + files[i].getName());
                }
            }
        } catch (Exception e) {
            logger.debug("getOldPhotoName:" + e.getMessage());
        }
        return photos;
    }

    /**
     * A failed delete is ignored. An exception stops the loop and is only logged.
     */
    private void removePhotoList(List<String> photos) {
        try {
            for (String photo : photos) {
                File f = new File(photo);
                f.delete();
            }
        } catch (Exception e) {
            logger.debug("removeOldPhotoName:" + e.getMessage());
        }
    }

    /**
     * True means no download is needed: either the server has no md5, or the stored path contains
     * "_" + md5 regardless of case.
     */
    private boolean samePhoto(String photo, String md5) {
        if (TextUtils.isEmpty(md5)) { //если пустой md5 то значит фото нет
            return true;
        } else if (!TextUtils.isEmpty(md5) && TextUtils.isEmpty(photo)) { //если фото нет, надо взять его с сервера
            return false;
        } else { //ищем md5 в имени фотки
            Pattern pattern = Pattern.compile("_" + md5 + ".", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(photo);
            return matcher.find();
        }
    }

    /**
     * Uploads the image at path for unit id. The image is downsampled toward
     * UNIT_PHOTO_TARGET_WIDTH and re-encoded as PNG. Its md5 is then stored as the unit property
     * "u_photo_md5". On completion the unit is queued for download with flag true; on error an
     * empty path is broadcast.
     */
    private Subscription createSavePhotoSubscr(long id, String path) {
        return Observable.just(id)
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long unitId) {
                        String data;

                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);
                            int width = options.outWidth;
                            int height = options.outHeight;
                            // Example: 1400x1050 gives min(10, 7) = 7. BitmapFactory rounds this
                            // down to a power of two, 4, giving 350x262. Images under 140 px give
                            // 0, which the decoder treats as 1.
                            int inSampleSize = Math.min(width / UNIT_PHOTO_TARGET_WIDTH, height / UNIT_PHOTO_TARGET_WIDTH);
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = inSampleSize;
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
                            byte[] imageBytes = baos.toByteArray();
                            data = encode(imageBytes);
                            baos.close();
                        } catch (Exception ex) {
                            // An unreadable image emits false and completes normally, so
                            // onCompleted still queues a download for the unit.
                            return Observable.just(false);
                        }

                        final String md5 = calcMd5(data);
                        return api
                                .saveUnitPhoto(id, data)
                                .concatMap(new Func1<Boolean, Observable<? extends Boolean>>() {
                                    @Override
                                    public Observable<? extends Boolean> call(Boolean aBoolean) {
                                        return api.createProperty(id, "u_photo_md5", md5);
                                    }
                                });

                    }
                })
                // The Realm listener feeds the same subject on the main thread.
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {
                        unitUpdatePublisher.onNext(new Pair<>(id, true));
                    }

                    @Override
                    public void onError(Throwable e) {
                        notifyIconUpdated(id, "");
                    }

                    @Override
                    public void onNext(Object r) {

                    }
                })
                ;
    }

    @Override
    public void onDestroy() {
        // The listener and subscriptions are stopped before the subject completes and realm
        // closes, so no callback reaches a closed Realm.
        units.removeChangeListener(listener);
        if (!scannerSubscription.isUnsubscribed()) {
            scannerSubscription.unsubscribe();
        }
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        // After completion the subject ignores any further ids.
        unitUpdatePublisher.onCompleted();

        realm.close();

        logger.debug("LoadPhotoService: stop");
        super.onDestroy();
    }

    /**
     * Local broadcast only. An empty path signals a failed upload.
     */
    private void notifyIconUpdated(long id, String path) {
        logger.debug("LoadPhotoService: notify id:" + id);
        Intent intent = new Intent(ACTION_LOAD_PHOTO_COMPLETED);
        intent.putExtra(UNIT_ID_KEY, id);
        intent.putExtra(PHOTO_PATH_KEY, path);
        LocalBroadcastManager.getInstance(getBaseContext())
                .sendBroadcast(intent);

    }
}
