/*
 * Persists the last notification id and the last shown scope through SharedPrefsHelper, each under
 * its own fixed key.
 */
package com.telverix.hydra.pushbase.repository

import android.annotation.SuppressLint
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper

@SuppressLint("RestrictedApi")
internal object LocalRepositoryImpl : LocalRepository {

    private const val PREF_LAST_NOTIFICATION_ID = "PREF_LAST_NOTIFICATION_ID"
    private const val PREF_LAST_SHOWN_SCOPE = "PREF_LAST_SHOWN_SCOPE"

    override fun storeNotificationId(id: Int) {
        SharedPrefsHelper.write(PREF_LAST_NOTIFICATION_ID, id)
    }

    override fun getNotificationId(): Int {
        // Returns 0 when no id has been stored yet.
        return SharedPrefsHelper.read(PREF_LAST_NOTIFICATION_ID, 0)
    }

    override fun storeLastShownScope(scope: String) {
        SharedPrefsHelper.write(PREF_LAST_SHOWN_SCOPE, scope)
    }

    override fun getLastShownScope(): String {
        // Returns an empty string when no scope has been stored yet.
        return SharedPrefsHelper.read(PREF_LAST_SHOWN_SCOPE, "")
    }
}
