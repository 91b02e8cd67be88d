package com.telverix.hydra.android.sdk.utils

/**
 * Process-wide flag that starts false until something sets it.
 */
object AppState {
    /**
     * Indicates whether the app is currently in the foreground.
     */
    var isAppInForeground: Boolean = false
}
