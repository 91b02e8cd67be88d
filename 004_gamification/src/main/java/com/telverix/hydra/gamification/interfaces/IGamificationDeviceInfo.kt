/*
 * Supplies string metadata about the device and host app, one getter per value.
 */
package com.telverix.hydra.gamification.interfaces

/**
 * Provides device metadata.
 */
interface IGamificationDeviceInfo {
    fun getDeviceId(): String
    fun getDeviceName(): String
    fun getDeviceType(): String
    fun getAppVersion(): String
    fun getPackageName(): String
}
