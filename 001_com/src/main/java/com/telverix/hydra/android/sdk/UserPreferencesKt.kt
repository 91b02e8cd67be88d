@file:JvmName("UserPreferencesKt")

package com.telverix.hydra.android.sdk

import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper

/**
 * Saves the user preferences to shared preferences.
 *
 * This method writes the user's promotional and transactional push opt-in preferences
 * to the shared preferences file using the SharedPrefsHelper class.
 */
internal fun UserPreferences.savePreferences() {
    // Booleans are stored as the strings "true" or "false", so whatever reads these keys back must
    // parse that text form.
    SharedPrefsHelper.write("PROM_PUSH_OPTED", promPushOpted.toString())
    SharedPrefsHelper.write("TRANS_PUSH_OPTED", transPushOpted.toString())
}
