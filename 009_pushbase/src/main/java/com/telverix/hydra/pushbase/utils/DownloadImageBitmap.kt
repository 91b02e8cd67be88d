/*
 * Downloads an image with OkHttp and decodes it into a Bitmap, handing the result back through the
 * caller's ObjectRef instead of a return value. On an HTTP error the element is left untouched.
 */
package com.telverix.hydra.pushbase.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.telverix.hydra.android.sdk.utils.Logger

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient
import okhttp3.Request

private suspend fun downloadImageBitmap(imageUrl: String, bitmap: Ref.ObjectRef<Bitmap?>) {
    // Caps the whole fetch at 4000 ms on top of the 3 s connect and read limits; on expiry
    // withTimeout throws TimeoutCancellationException to the caller.
    withTimeout(4000L) {
        val okHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(3L, TimeUnit.SECONDS)
            .readTimeout(3L, TimeUnit.SECONDS).build()
        val request = Request.Builder().url(imageUrl).build()
        // use closes the response and its body on every path, including exceptions.
        okHttpClient.newCall(request).execute().use { response ->
            Logger.d("downloadImageBitmap() : HTTP response code: ${response.code}")
            if (response.isSuccessful) {
                response.body?.let {
                    val bitmapBytes = it.bytes()
                    // decodeByteArray yields null when the bytes are not a decodable image, so the
                    // ref can end up holding null even after a successful response.
                    bitmap.element = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
                }
            } else {
                Logger.w("downloadImageBitmap() : HTTP error ${response.code} for URL: $imageUrl")
            }
        }
    }
}
