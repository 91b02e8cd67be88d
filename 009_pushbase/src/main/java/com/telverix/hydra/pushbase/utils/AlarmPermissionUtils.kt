/*
 * Checks whether the app may schedule exact alarms and, when it may not, opens the system screen
 * where the user can allow them. canScheduleExactAlarms decides by API level, and
 * logExactAlarmStatus only reports what it returns. requestExactAlarmPermission starts the
 * exact-alarm settings screen and falls back to the app-details screen if that launch throws. No
 * state is kept between calls.
 */
package com.telverix.hydra.pushbase.utils

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import com.telverix.hydra.android.sdk.utils.Logger

public object AlarmPermissionUtils {
    
    private const val TAG = "AlarmPermissionUtils"
    
    public fun canScheduleExactAlarms(context: Context): Boolean {
        // From API 31 (S) the answer comes from AlarmManager, and the cast assumes the alarm
        // service is always present.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else {
            // Exact alarms are always allowed on Android 11 and below
            true
        }
    }
    
    /**
     * Callers must check the SDK level first, because the settings action constant only exists
     * from S.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    public fun requestExactAlarmPermission(context: Context) {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK lets startActivity work from a non-Activity context such as the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Logger.v(TAG, "Opened exact alarm permission settings")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to open exact alarm permission settings: ${e.message}")
            // Fallback to app settings
            openAppSettings(context)
        }
    }
    
    private fun openAppSettings(context: Context) {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Logger.v(TAG, "Opened app settings as fallback")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to open app settings: ${e.message}")
        }
    }
    
    public fun logExactAlarmStatus(context: Context) {
        val canSchedule = canScheduleExactAlarms(context)
        val status = if (canSchedule) "App CAN schedule exact alarms" else "App CANNOT schedule exact alarms - permission needed"
        Logger.v(TAG, "Exact alarm status: $status (Android API ${Build.VERSION.SDK_INT})")
    }
}
