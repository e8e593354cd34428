package ru.rallerel.gelios.gogpsme;

import android.content.Context;
import android.content.Intent;

public class LoadPhotoInteractorImpl implements LoadPhotoInteractor {

    private static LoadPhotoInteractorImpl mInstance;

    private Context mContext;

    /**
     * Returns null until init has been called. Each init replaces the instance.
     */
    public static LoadPhotoInteractorImpl getInstance() {
        return mInstance;
    }

    public static LoadPhotoInteractorImpl init(Context context) {
        mInstance = new LoadPhotoInteractorImpl(context);
        return mInstance;
    }

    private LoadPhotoInteractorImpl(Context context) {
        mContext = context;
    }

    public void start() {
        mContext.startService(new Intent(mContext, LoadPhotoService.class));
    }

    public void stop() {
        mContext.stopService(new Intent(mContext, LoadPhotoService.class));
    }

    /**
     * The unit id and path travel as extras on the start intent. If the service is already
     * running, startService does not recreate it and onStartCommand starts the upload.
     */
    @Override
    public void savePhoto(long unitId, String localPath) {
        Intent i = new Intent(mContext, LoadPhotoService.class);
        i.putExtra(LoadPhotoService.UNIT_ID_KEY, unitId);
        i.putExtra(LoadPhotoService.PHOTO_PATH_KEY, localPath);
        mContext.startService(i);
    }
}
