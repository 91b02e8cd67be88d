package com.telverix.hydra.pushbase.utils

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.listener.TokenAvailableListener
import com.telverix.hydra.pushbase.model.PushService
import com.telverix.hydra.pushbase.model.Token
import java.net.SocketException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Utility class for push notification operations.
 * 
 * This class provides utility methods for handling push notification
 * data conversion, image processing, and system integration.
 */
object Util {

    /**
     * Notify all registered listeners about token availability changes.
     * 
     * This method dispatches token updates to all registered [TokenAvailableListener]
     * instances on the main thread.
     * 
     * @param token The new push notification token
     * @param pushService The push service that generated the token
     * @param listeners Set of listeners to notify
     */
    fun notifyTokenAvailable(
        token: String,
        pushService: PushService,
        listeners: Set<TokenAvailableListener>
    ) {
        // Each call creates a new scope that is not tied to any lifecycle, so the delivery is
        // fire-and-forget and the call returns before any listener runs. An exception thrown by a
        // listener stops the remaining listeners from being notified.
        CoroutineScope(Dispatchers.Main).launch {
            listeners.forEach {
                it.onTokenAvailable(Token(token, pushService))
            }
        }
    }

    /**
     * Convert a Map to a Bundle for Android notification handling.
     * 
     * This method converts key-value pairs from a Map into a Bundle,
     * which is commonly used in Android notification processing.
     * 
     * @param map The map containing key-value pairs
     * @return Bundle containing the converted data
     */
    fun convertMapToBundle(map: Map<String, String>): Bundle {
        val bundle = Bundle()
        // Every value is stored as a String, so readers of the Bundle must use getString for these
        // keys.
        map.forEach { (key, value) -> bundle.putString(key, value) }
        return bundle
    }

    /**
     * Download bitmap from URL with retry logic.
     * 
     * This method downloads an image from the provided URL with retry logic
     * for handling network failures. The downloaded bitmap can be used for
     * rich push notifications.
     * 
     * @param imageUrl The URL of the image to download
     * @param retry Current retry attempt number (used internally)
     * @param maxRetries Maximum number of retry attempts
     * @return [Bitmap] if download successful, null otherwise
     */
    @SuppressLint("RestrictedApi")
    suspend fun downloadImageBitmap(imageUrl: String?, retry: Int = 0, maxRetries: Int = 1): Bitmap? {
        var bitmap: Bitmap? = null
        if (!imageUrl.isNullOrBlank()) {
            try {
                Logger.d("downloadImageBitmap() : Starting download for URL: $imageUrl")
                Logger.d(
                    "downloadImageBitmap() : URL domain: ${java.net.URL(imageUrl).host}"
                )
                Logger.d("downloadImageBitmap() : Attempt ${retry + 1} of ${maxRetries + 1}")
                
                    withContext(Dispatchers.IO) {
                        // Connecting and each read give up after 3 seconds, so a stalled server
                        // throws into the catch branches below. decodeStream returns null for bytes
                        // it cannot decode, which falls into the retry branch below.
                        bitmap = URL(imageUrl).openConnection().apply { connectTimeout = 3000; readTimeout = 3000 }
                            .getInputStream().use { BitmapFactory.decodeStream(it) }
                    }
                if (bitmap != null) {
                    Logger.d(
                        "downloadImageBitmap() : Download successful for domain: ${java.net.URL(imageUrl).host}"
                    )
                } else if (retry < maxRetries) {
                    Logger.w("downloadImageBitmap() : Download failed, retrying once...")
                    delay(500)
                    // Recursion carries the attempt count, so with maxRetries = 1 there are at
                    // most two attempts: retry 0, then retry 1. A null decode and a thrown error
                    // use up the same budget.
                    return downloadImageBitmap(imageUrl, retry + 1, maxRetries)
                } else {
                    Logger.e("downloadImageBitmap() : Failed after ${maxRetries + 1} total attempts for URL: $imageUrl")
                }
            } catch (e: TimeoutCancellationException) {
                Logger.e("downloadImageBitmap() : Timed out while downloading $imageUrl (attempt ${retry + 1})")
                if (retry < maxRetries) {
                    delay(500)
                    return downloadImageBitmap(imageUrl, retry + 1, maxRetries)
                }
            } catch (e: SocketException) {
                Logger.e("downloadImageBitmap() : SocketException ${e.message} (attempt ${retry + 1})")
                if (retry < maxRetries) {
                    delay(500)
                    return downloadImageBitmap(imageUrl, retry + 1, maxRetries)
                }
            } catch (e: Exception) {
                Logger.e("downloadImageBitmap() : Exception $e (attempt ${retry + 1})")
                if (retry < maxRetries) {
                    delay(500)
                    return downloadImageBitmap(imageUrl, retry + 1, maxRetries)
                }
            }
        }
        // This line is reached on success, after the final failed attempt, and when the URL is
        // null or blank. In that last case no request is made and the result is null.
        Logger.d("downloadImageBitmap() : Final result - bitmap: ${if (bitmap != null) "SUCCESS" else "NULL"} for URL: $imageUrl")
        return bitmap
    }

    /**
     * Scale landscape bitmap to screen width while maintaining aspect ratio.
     * 
     * This method scales landscape bitmaps to fit the device screen width
     * while preserving the original aspect ratio.
     * 
     * @param context Android context for accessing display metrics
     * @param imageBitmap The bitmap to scale
     * @return Scaled bitmap or original if scaling fails
     */
    fun scaleLandscapeBitmap(context: Context, imageBitmap: Bitmap?): Bitmap? {
        var scaledBitmap: Bitmap? = imageBitmap
        // Only landscape images are scaled. Portrait, square and null bitmaps are returned as they
        // are.
        if (scaledBitmap != null && scaledBitmap.width > scaledBitmap.height) {
            val displayMetrics = context.resources.displayMetrics
            val width = displayMetrics.widthPixels
            // Integer math keeps the aspect ratio. For example, a 1200x600 image on a
            // 1080-pixel-wide screen gives a height of (600*1080)/1200 = 540. Since width > height
            // here, the divisor is never zero.
            val height = (scaledBitmap.height * width) / scaledBitmap.width
            try {
                // If scaling fails, scaledBitmap still holds the input bitmap, so the caller gets
                // the unscaled image back.
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, width, height, true)
            } catch (e: Exception) {
                Logger.d("scaleLandscapeBitmap() failed: $e")
            }
        }
        return scaledBitmap
    }

    /**
     * Get pending intent for activity with appropriate flags.
     * 
     * This method creates a PendingIntent for starting an activity,
     * automatically adding the immutable flag for Android 6.0+ devices.
     * 
     * @param context Android context
     * @param requestCode Request code for the intent
     * @param intent Intent to wrap
     * @param flags Base pending intent flags
     * @return [PendingIntent] configured for the current Android version
     */
    fun getPendingIntentActivity(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int = PendingIntent.FLAG_UPDATE_CURRENT
    ): PendingIntent {
        // FLAG_IMMUTABLE exists from API 23 (M), so it is ORed into the caller's flags only there.
        // Older releases get the flags unchanged.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        }
        return PendingIntent.getActivity(context, requestCode, intent, flag)
    }

    /**
     * Get pending intent for broadcast with appropriate flags.
     * 
     * This method creates a PendingIntent for broadcasting,
     * automatically adding the immutable flag for Android 6.0+ devices.
     * 
     * @param context Android context
     * @param requestCode Request code for the intent
     * @param intent Intent to wrap
     * @param flags Base pending intent flags
     * @return [PendingIntent] configured for the current Android version
     */
    fun getPendingIntentBroadcast(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int = PendingIntent.FLAG_UPDATE_CURRENT
    ): PendingIntent {
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flag)
    }

    /**
     * Create a PendingIntent chain with launcher activity.
     * 
     * This method creates a PendingIntent that launches the main application
     * activity first, then starts the specified target activity.
     * 
     * @param context Android context
     * @param requestCode Request code for the intents
     * @param activityIntent Target activity intent
     * @param flags Base pending intent flags
     * @return [PendingIntent] that launches main activity then target activity
     */
    @SuppressLint("WrongConstant")
    fun pendingIntentActivityWithLauncher(
        context: Context,
        requestCode: Int,
        activityIntent: Intent,
        flags: Int = PendingIntent.FLAG_UPDATE_CURRENT
    ): PendingIntent {
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        }
        
        val packageName = context.packageName
        // This returns null when the package declares no launcher activity. In that case the chain
        // falls back to the target intent alone.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        launchIntent?.apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
        }

        // With getActivities the last intent is the one shown, and the earlier ones form its back
        // stack. Here, pressing back from the target activity returns to the app's launcher
        // activity.
        val intentArray = if (launchIntent != null) {
            // The first intent in a getActivities array must carry FLAG_ACTIVITY_NEW_TASK. The
            // target also gets NEW_TASK when it follows the launcher. When it is used alone, its
            // flags are left to the caller.
            activityIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            arrayOf(launchIntent, activityIntent)
        } else {
            arrayOf(activityIntent)
        }

        return PendingIntent.getActivities(
            context,
            requestCode,
            intentArray,
            pendingIntentFlags
        )
    }

    /**
     * Convert JSON string to Map.
     * 
     * This method parses a JSON string and converts it to a Map<String, String>.
     * 
     * @param jsonString JSON string to convert
     * @return Map containing the JSON data
     * @throws IllegalArgumentException if unsupported types are found
     */
    fun jsonStringToMap(jsonString: String): Map<String, String> {
        val jsonObject = JSONObject(jsonString)
        val map = mutableMapOf<String, String>()

        // Only String values are accepted. Numbers, booleans, nested objects, arrays and
        // JSONObject.NULL all throw IllegalArgumentException. Malformed JSON throws JSONException
        // from the constructor, and "{}" gives an empty map.
        jsonObject.keys().forEach { key ->
            when (val value = jsonObject.get(key)) {
                is String -> map[key] = value
                else -> throw IllegalArgumentException("Unsupported type: Only String values are supported")
            }
        }

        return map
    }
}
