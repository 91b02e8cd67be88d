/*
 * Holds the permission logic used by PermissionActivity. It passes a grant or denial to the
 * listeners held by HydraPushBaseManager, creates the Hydra notification channels on a grant, and
 * reports either outcome to the tracking manager. It also answers whether notifications may be
 * posted, treating devices below Android 13 as always holding the runtime permission.
 */
package com.telverix.hydra.pushbase.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationManagerCompat
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.PushHelper
import com.telverix.hydra.pushbase.utils.BuildConfigUtil

object PermissionHandler {
    fun notifyListeners(isGranted: Boolean) {
        // iterate over a snapshot of the registered listeners
        val listenersSnapshot = HydraPushBaseManager.permissionListeners.toList()
        // Because the list is copied first, a listener that adds or removes listeners inside its
        // callback does not change which listeners this loop calls.
        listenersSnapshot.forEach { it.onPermissionResult(isGranted) }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun handlePermission(isGranted: Boolean, context: Context) {
        if (isGranted) {
            onPermissionGranted(context)
        } else {
            onPermissionDenied(context)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun onPermissionGranted(context: Context) {
        Logger.v("HYDRA CAPILLARY SDK", "Permission is granted")
        // Channels are created only on a grant; a denial just records the result.
        PushHelper.createHydraChannels(context)
        trackPermissionChangeEvent(true, context)
    }

    private fun onPermissionDenied(context: Context) {
        Logger.v("HYDRA CAPILLARY SDK", "Permission is denied")
        trackPermissionChangeEvent(false, context)
    }

    fun hasPushPermissions(context : Context) : Boolean {
        // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so this returns
        // true without asking PackageManager. The version comes from BuildConfigUtil rather than
        // directly from Build.
        if (BuildConfigUtil.getVersionSDKInt() < Build.VERSION_CODES.TIRAMISU) {
            return true
        } else {
           return try {
               val packageManager = context.packageManager
               packageManager.checkPermission(Manifest.permission.POST_NOTIFICATIONS, context.packageName) ==
                       PackageManager.PERMISSION_GRANTED
            } catch (e: Exception) {
                // Any failure during the lookup counts as not granted, so PermissionActivity would
                // then launch the request.
                Logger.v(
                    "HYDRA CAPILLARY SDK",
                    "Checking push permission resulted in exception: " + e.message
                )
               false
            }
        }
    }

    fun isNotificationEnabled(context: Context): Boolean {
        // From API 33 only the runtime permission is checked. Older versions ask
        // NotificationManagerCompat whether notifications are enabled for the app, since
        // hasPushPermissions would always return true there.
        val notified = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPushPermissions(context)
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        return notified
    }

    @VisibleForTesting
    fun trackPermissionChangeEvent(permission: Boolean, context: Context) {
        // When getTrackingManager returns null, the update is skipped without any error.
        HydraPushBaseManager.getTrackingManager(context)?.updatePermission(permission)
    }
}
