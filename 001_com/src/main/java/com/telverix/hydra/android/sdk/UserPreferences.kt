package com.telverix.hydra.android.sdk

/**
 * A data class representing user preferences.
 *
 * @property promPushOpted Whether the user has opted in for promotional push notifications.
 * @property transPushOpted Whether the user has opted in for transactional push notifications.
 */
data class UserPreferences(
    val promPushOpted: Boolean,
    val transPushOpted: Boolean
)
