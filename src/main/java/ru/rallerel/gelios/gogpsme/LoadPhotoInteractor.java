package ru.rallerel.gelios.gogpsme;

/**
 * Controls the unit photo service. Calls go through intents, and the result comes back as the
 * local broadcast LoadPhotoService.ACTION_LOAD_PHOTO_COMPLETED.
 */
public interface LoadPhotoInteractor {
    void savePhoto(long unitId, String localPath);
}
