package com.telverix.hydra.gamification.model

/**
 * Body of the register (user token) call; Gson sends the field names as they stand.
 */
data class RegisterRequest(
    val userId: String,
    val anonymousId: String? = null,
    val deviceType: String,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
    val fetchLatest: String
)
