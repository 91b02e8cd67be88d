package com.telverix.hydra.android.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * SDK helpers: optional modules, timestamps, device state and the push values that outlive a
 * sign-out.
 */
object Util {
    private const val PUSH_TOKEN = "PUSH_TOKEN"
    private const val PUSH_PERMISSION = "PUSH_PERMISSION_GRANTED"

    /**
     * Held in memory only, so it is lost when the process dies.
     */
    private var cachedData: Map<String, Any?> = emptyMap()

    /**
     * Second half of the storage key in the hidden form XORCipher reads (see [Constants.obj1]).
     * Placeholder bytes: the first commit lacks the real ones.
     */
    fun getFacade(): ByteArray = byteArrayOf(
        0x2c, 0x19, 0x06, 0x7f, 0x6a, 0x55, 0x40, 0x3b, 0x2e, 0x11, 0x04, 0x77, 0x62, 0x5d, 0x48, 0x31
    )

    /**
     * An instance of an optional module's class (its object, or a new instance), or null when the
     * module is not in the app.
     */
    fun loadClass(className: String): Any? = try {
        // forName also initialises the class.
        val clazz = Class.forName(className)
        // A Kotlin object exposes a static INSTANCE field. Other classes need an accessible no-arg
        // constructor; without one the result is null, as if the module were absent.
        runCatching { clazz.getField("INSTANCE").get(null) }.getOrNull()
            ?: clazz.getDeclaredConstructor().newInstance()
    } catch (e: Exception) {
        Logger.d("Module not available: $className")
        null
    }

    /** Now, as ISO-8601 UTC with milliseconds, e.g. 2024-01-15T10:30:00.000Z. */
    fun getCurrentTimeStamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    /** WIFI, CELLULAR, ETHERNET, OTHER, or NONE when there is no active network. */
    fun getDeviceNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "NONE"
        // Null when there is no active network.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "NONE"
        return when {
            // The order matters: a network with both Wi-Fi and cellular reports WIFI.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }

    /**
     * During an IPC call, this also passes when the calling process holds the permission.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Takes a copy of the push token and permission, to be written back after the prefs are wiped. */
    fun cachePushInfo() {
        // This must run before the prefs are cleared, or it copies nothing. Absent values read as
        // "" and false.
        cachedData = mapOf(
            "push_token" to SharedPrefsHelper.read(PUSH_TOKEN, ""),
            "push_permission" to SharedPrefsHelper.read(PUSH_PERMISSION, false)
        )
    }

    /**
     * Empty until cachePushInfo has run; after that, the latest copy.
     */
    fun getCachedData(): Map<String, Any?> = cachedData

    fun convertBundleToJsonString(bundle: Bundle): String {
        val json = JSONObject()
        // Keys are stored in the order keySet gives them.
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            json.put(key, JSONObject.wrap(bundle.get(key)))
        }
        return json.toString()
    }
}
