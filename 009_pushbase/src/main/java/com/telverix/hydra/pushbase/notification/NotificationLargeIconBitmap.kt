/*
 * Private suspending helper that delegates large-icon download to Util.downloadImageBitmap,
 * yielding a nullable Bitmap.
 */
package com.telverix.hydra.pushbase.notification

import android.graphics.Bitmap
import com.telverix.hydra.pushbase.utils.Util

private suspend fun downloadLargeIconBitmap(imageUrl: String): Bitmap? {
    return Util.downloadImageBitmap(imageUrl)
}
