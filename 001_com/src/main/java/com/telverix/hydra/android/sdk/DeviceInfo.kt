/*
 * Gathers device, app, screen and advertising-ID details for the SDK configured by HydraConfig.
 * Creating a DeviceInfo starts two concurrent coroutines on the IO dispatcher: one builds a
 * DeviceCachedInfo and the other fills advertisementId. DeviceCachedInfo is an inner class, so
 * each field initializer calls a getter that reads the outer context once, at construction. Later
 * reads of those fields return that snapshot, not live values. Both cachedInfo and advertisementId
 * stay null until their coroutine has stored a value, so callers must allow for null.
 */
package com.telverix.hydra.android.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

import androidx.annotation.VisibleForTesting

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.android.sdk.utils.Util
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The type Device info.
 * Starts collecting the cached device info and the Advertising ID as soon as it is created
 *
 */
open class DeviceInfo(val context: Context, val config: HydraConfig) {

  /**
   * Null until getDeviceCachedInfo first runs, whether from the init coroutine or from a caller.
   */
  var cachedInfo: DeviceCachedInfo? = null
  var advertisementId: String? = null


  fun getDeviceCachedInfo(): DeviceCachedInfo? {
    // The first call builds the snapshot and later calls return that same object, so the values
    // never refresh.
    if (cachedInfo == null) {
      cachedInfo = DeviceCachedInfo()
    }
    return cachedInfo
  }

  // Allow mocking in test environment
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun getAdvertisementId(context: Context) {
    /*
     Ad Tracking Limit enabled should always be checked. If the user has set ad tracking as 'not allowed', the value set must be honored!
     */
    try {
      val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
      // When the user limits ad tracking, the ID is never read and advertisementId keeps its
      // previous value, null on a new instance.
      if (adInfo.isLimitAdTrackingEnabled) {
        Logger.d(config.accountId, "Device user has opted out of sharing Advertising ID")
      } else {
        val adId = adInfo.id
        adId?.let {
          // An ID containing "00000000" is handled like an opt-out, and the return leaves before
          // the ID is stored.
          if (it.contains("00000000")) {
            Logger.d(config.accountId, "Device user has opted out of sharing Advertising ID")
            return
          }
          Logger.d("AD ID", it)
          this.advertisementId = it
        }

      }
    } catch (e: Throwable) {
      // Any Throwable from the lookup is logged and swallowed, so a failure leaves advertisementId
      // unchanged.
      Logger.d("getAdvertisementId not available: ${e.message}")
    }

  }

  /**
   *
   * The type Device cached information.
   *
   */
  inner class DeviceCachedInfo {

    /**
     * The SDK version.
     */
    var sdkVersion: String = sdkVersionInternal

    /**
     * The App version.
     */
    var appVersion: String? = versionName

    /**
     * The package name.
     */
    var packageName: String? = appPackageName

    /**
     * The OS name.
     */
    var osSystemName: String? = osName

    /**
     * The OS version.
     */
    var osSystemVersion: String? = osVersion

    /**
     * The Device brand.
     */
    var deviceBrand: String? = manufacturer

    /**
     * The Device model.
     */
    var deviceModel: String? = model

    /**
     * The Network carrier.
     */
    var networkCarrier: String? = carrier

    /**
     * The network type.
     */
    var networkType: String? = deviceNetworkType

    /**
     * The Time zone.
     */
    var timeZone: String? = appTimeZone

    /**
     * The Device width pixel.
     */
    var deviceWidthPixel: Int? = widthPixels

    /**
     * The Device height pixel.
     */
    var deviceHeightPixel: Int? = heightPixels

    /**
     * The Device id.
     */
    var deviceId: String? = uniqueId

    private val manufacturer: String
      get() {
        return Build.MANUFACTURER
      }


    private val versionName: String?
      get() {
        var packageInfo: PackageInfo? = null
        // Resolves this app's own package, and a NameNotFoundException yields a null app version
        // instead of failing construction.
        return try {
          packageInfo =
              context.packageManager.getPackageInfo(context.packageName, 0)
          packageInfo!!.versionName
        } catch (e: PackageManager.NameNotFoundException) {
          Logger.d("Unable to get app version")
          null
        }
      }

    val carrier: String?
      // Allow mocking in test environment
      @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
      get() {
        var carrier: String? = null
        // Any exception, including a failed cast, leaves carrier null; otherwise it is the
        // operator name TelephonyManager reports.
        try {
          val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
          carrier = manager.networkOperatorName
        } catch (ignored: Exception) {
        }
        return carrier
      }

    @get:SuppressLint("MissingPermission")
    private val deviceNetworkType: String
      get() {
        return Util.getDeviceNetworkType(context)
      }

    private val model: String
      get() {
        var model = Build.MODEL
        // The manufacturer text is removed from the model with a case-sensitive replace. For
        // example, MANUFACTURER "Acme" and MODEL "Acme X1" give " X1", keeping the leading space.
        model = model.replace(manufacturer, "")
        return model
      }

    private val osVersion: String
      get() {
        return Build.VERSION.RELEASE
      }

    private val sdkVersionInternal: String
      get() {
        return "1.9.22-beta08"
      }

    // Allow mocking in test environment
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val widthPixels: Int
      get() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30 and later, the width is the current window bounds minus the left and right
        // system-gesture insets. For example, bounds 1080 with insets of 30 on each side give
        // 1020. Older versions return the default display's widthPixels with no inset subtraction.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          wm.currentWindowMetrics.let {
            val insets = it.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemGestures()
            )
            val insetsWidth = insets.right + insets.left
            it.bounds.width() - insetsWidth
          }
        } else {
          val displayMetrics = DisplayMetrics()
          wm.defaultDisplay.getMetrics(displayMetrics)
          displayMetrics.widthPixels
        }
      }

    // Allow mocking in test environment
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val heightPixels: Int
      get() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Mirrors widthPixels: on API 30 and later, the top and bottom gesture insets are
        // subtracted. For example, 2400 minus 40 and 60 gives 2300.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          wm.currentWindowMetrics.let {
            val insets = it.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemGestures()
            )
            val insetsHeight = insets.top + insets.bottom
            it.bounds.height() - insetsHeight
          }
        } else {
          val displayMetrics = DisplayMetrics()
          wm.defaultDisplay.getMetrics(displayMetrics)
          displayMetrics.heightPixels
        }
      }

    private val appTimeZone: String
      get() {
        val timeZone = TimeZone.getDefault()
        // Uses the short standard-time name in the default locale, whether or not daylight time is
        // in effect now.
        return timeZone.getDisplayName(false, TimeZone.SHORT)
      }

    // Allow mocking in test environment
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val uniqueId: String
      get() {
        val uniqueId: String
        // An empty stored value means no ID is saved yet. The first call saves ANDROID_ID, or a
        // UUID if reading it throws, and later calls return the saved value, so the ID stays fixed
        // across launches.
        if (SharedPrefsHelper.read("PREF_UNIQUE_ID", "") == "") {
          val newId = try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
          } catch (e: Exception) {
            Logger.e("getUniqueId Exception Fallback to UUID", e.message)

            // Removing the dashes leaves the UUID's 32 hexadecimal characters.
            UUID.randomUUID().toString().replace("-", "")
          }
          SharedPrefsHelper.write("PREF_UNIQUE_ID", newId)
          uniqueId = newId
        } else {
          uniqueId = SharedPrefsHelper.read("PREF_UNIQUE_ID", "")
        }
        return uniqueId
      }

    private val osName: String
      get() {
        return "ANDROID"
      }

    private val appPackageName: String
      get() {
        val packageName = context.packageName
        return packageName
      }
  }

  init {
    // The scope is not kept, so this object holds no handle to cancel the jobs. The two child
    // launches run concurrently, so either value may arrive first.
    CoroutineScope(Dispatchers.IO).launch {
      launch { getDeviceCachedInfo() }
      launch { getAdvertisementId(context) }
    }
  }

}
