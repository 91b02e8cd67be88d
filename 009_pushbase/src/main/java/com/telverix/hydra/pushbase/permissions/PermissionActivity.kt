/*
 * Asks the user for the POST_NOTIFICATIONS runtime permission as soon as the activity is created,
 * and closes it once an answer is known. onCreate first checks PermissionHandler. The system
 * dialog is shown through the result launcher only when the permission is missing, and its
 * callback informs listeners, passes the result to PermissionHandler and finishes.
 */
package com.telverix.hydra.pushbase.permissions

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.telverix.hydra.android.sdk.utils.Logger

class PermissionActivity: AppCompatActivity() {

    /**
     * Registering in a property initializer happens before the activity reaches STARTED, which
     * registerForActivityResult requires, so launching it later from onCreate is valid.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            Logger.v("permission is $isGranted")
            // Listeners hear the result first. Channel creation and tracking then follow through
            // handlePermission, and finish() closes the activity only after both.
            PermissionHandler.notifyListeners(isGranted)
            PermissionHandler.handlePermission(isGranted, applicationContext)
            finish()
        }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestNotificationPermission()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestNotificationPermission() {
        // Skips the system dialog entirely when permission is already held: the listeners hear
        // that it is granted and the activity finishes at once.
        if (!PermissionHandler.hasPushPermissions(applicationContext)) {
            Logger.v("Application is requesting for push notification permissions")
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            Logger.v("Application has push notification permissions")
            PermissionHandler.notifyListeners(true)
            finish()
        }
    }
}
