/*
 * Checks at runtime that the app holds the INTERNET permission and logs a debug message when it
 * does not.
 */
package com.telverix.hydra.android.sdk.validators

import android.Manifest
import android.content.Context
import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.Util

object ManifestValidator {

    private val ourApplicationClassName = "com.telverix.hydra.android.sdk"

    fun validate(context: Context, deviceInfo: DeviceInfo?) {
        if (!Util.hasPermission(
                context,
                Manifest.permission.INTERNET
            )
        ) {
            // This only logs, so validate returns normally whether or not the permission is held.
            Logger.d("Missing Permission: " + Manifest.permission.INTERNET)
        }

    }
}
