/*
 * Adapts DeviceInfo to IGamificationDeviceInfo, reading cached values and Build constants.
 */
package com.telverix.hydra.android.sdk.gamification

import android.os.Build
import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.gamification.interfaces.IGamificationDeviceInfo

internal class GamificationDeviceInfoImpl(private val deviceInfo: DeviceInfo) : IGamificationDeviceInfo {

    /**
     * Gives an empty string, never null, when nothing is cached, and version and package name
     * behave the same way.
     */
    override fun getDeviceId(): String = deviceInfo.cachedInfo?.deviceId ?: ""

    override fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    override fun getAppVersion(): String = deviceInfo.cachedInfo?.appVersion ?: ""

    override fun getPackageName(): String = deviceInfo.cachedInfo?.packageName ?: ""

    override fun getDeviceType(): String = "android"
}
