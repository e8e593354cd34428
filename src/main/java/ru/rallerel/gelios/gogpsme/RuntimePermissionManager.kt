package ru.rallerel.gelios.gogpsme

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ru.rallerel.gelios.gogpsme.chat.ApiModelHelper

/**
 * Checks one runtime permission for an activity. The request launcher is registered in the
 * constructor, so the manager must be made before the activity starts.
 */
abstract class RuntimePermissionManager(
    protected val activity: ComponentActivity,
    protected val permission: String
) {
    private var onGranted: () -> Unit = {}

    // Granted runs onGranted; denied shows where the permission can still be turned on.
    protected val permissionRequestLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                onGranted()
            } else {
                showPermissionDeniedInfo(activity)
            }
        }

    /**
     * Granted runs onGranted at once. Otherwise the rationale is shown first when the system says
     * so, and the permission is requested directly when it does not.
     */
    fun startPermissionChecking(onGranted: () -> Unit) {
        this.onGranted = onGranted
        if (checkPermission()) {
            onGranted()
        } else if (shouldShowPermissionRationale(activity)) {
            showPermissionRationale(activity)
        } else {
            requestPermission()
        }
    }

    open fun checkPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    open fun requestPermission() {
        permissionRequestLauncher.launch(permission)
    }

    open fun shouldShowPermissionRationale(activity: ComponentActivity): Boolean =
        ApiModelHelper.shouldShowRationale(activity, permission)

    /**
     * Opens this app's page in the system settings.
     */
    protected fun openSystemSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }

    abstract fun showPermissionRationale(activity: ComponentActivity)

    abstract fun showPermissionDeniedInfo(activity: ComponentActivity)

    abstract fun showPermissionRationale(fragment: Fragment)

    abstract fun showPermissionDeniedInfo(fragment: Fragment)
}
