package com.telverix.hydra.gamification.model

/**
 * The device an analytics event comes from; sent as platform_details.
 */
data class PlatformDetails(
    val deviceType: String? = null,
    val os: String? = null,
    val appPlatform: String? = null,
    val sdkVersion: String? = null
)
