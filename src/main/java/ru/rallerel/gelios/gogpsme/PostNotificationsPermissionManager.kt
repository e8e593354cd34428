/*
 * Adapts a generic runtime-permission flow to notification posting across Android versions. On API
 * 33 and up it defers to the base class for checking and requesting POST_NOTIFICATIONS. Below that
 * there is no such runtime permission, so it reports the system notification toggle and steers the
 * user to system settings through dialogs.
 */
package ru.rallerel.gelios.gogpsme

import android.Manifest
import android.app.AlertDialog
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment

class PostNotificationsPermissionManager(activity: ComponentActivity) :
    RuntimePermissionManager(
        activity,
        if (isAtLeastTiramisu) Manifest.permission.POST_NOTIFICATIONS else ""
    ) {

    /**
     * Both dialogs are non-cancelable, so the user must pick a button, and declining here falls
     * through to the settings prompt.
     */
    override fun showPermissionRationale(activity: ComponentActivity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_rationale)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                if (isAtLeastTiramisu) {
                    permissionRequestLauncher.launch(permission)
                } else {
                    openSystemSettings()
                }
            }.setNegativeButton(R.string.cancel) { _, _ ->
                showPermissionDeniedInfo(activity)
            }.setCancelable(false).create().show()
    }

    override fun showPermissionDeniedInfo(activity: ComponentActivity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_rationale_in_settings_message)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                openSystemSettings()
            }.setCancelable(false).create().show()
    }

    /**
     * Below API 33, returns whether the user has notifications enabled for the app in system
     * settings.
     */
    override fun checkPermission(): Boolean =
        if (isAtLeastTiramisu) {
            super.checkPermission()
        } else {
            NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }

    /**
     * Older versions can't show a permission dialog, so the only route is the prompt that opens
     * settings.
     */
    override fun requestPermission() {
        if (isAtLeastTiramisu) {
            super.requestPermission()
        } else {
            showPermissionDeniedInfo(activity)
        }
    }

    override fun shouldShowPermissionRationale(activity: ComponentActivity): Boolean =
        if (isAtLeastTiramisu) {
            super.shouldShowPermissionRationale(activity)
        } else {
            false
        }

    override fun showPermissionDeniedInfo(fragment: Fragment) {
    }

    override fun showPermissionRationale(fragment: Fragment) {
    }

    private companion object {
        /**
         * A getter, so the SDK check runs on each access.
         */
        val isAtLeastTiramisu: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }
}
