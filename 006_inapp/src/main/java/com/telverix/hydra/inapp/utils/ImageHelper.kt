/*
 * Warms Glide's cache with a campaign's image or GIF ahead of display, then later loads media into
 * an ImageView and reports the outcome through an optional callback. downloadMediaInCache chooses
 * the GIF or the static-image preload by asking isGif, which inspects only the URL path's
 * extension. Both preload paths use DiskCacheStrategy.ALL, so original and transformed data are
 * kept on disk for the later load. Each Glide call runs in a new main-dispatcher coroutine, so
 * these methods return without waiting for the request.
 */
package com.telverix.hydra.inapp.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ImageHelper {

    fun downloadMediaInCache(context: Context, campaignPayload: CampaignPayload) {
        // A payload without an image caches nothing.
        campaignPayload.image?.let { img ->
            Logger.v("downloadMediaInCache ${img.value}")
            if (isGif(img.value)) {
                downloadGifInCache(context, img.value)
            } else {
                downloadImageInCache(context, img.value)
            }
        }
    }

    fun downloadImageInCache(context: Context, imageUrl: String) {
        Logger.v("downloadImageInCache trying to cache the image with url $imageUrl")
        CoroutineScope(Dispatchers.Main).launch {
            Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload()
        }
    }

    fun downloadGifInCache(context: Context, gifUrl: String) {
        Logger.v("downloadGifInCache trying to cache the gif with url $gifUrl")
        CoroutineScope(Dispatchers.Main).launch {
            Glide.with(context)
                .asGif()
                .load(gifUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload()
        }
    }

    fun loadMediaFromCache(
        context: Context,
        mediaUrl: String,
        view: ImageView,
        mediaDownloadCallback: ((status: Boolean) -> Unit)? = null)
    {
        Logger.v("loadMediaFromCache retrieving media from cache with url $mediaUrl")

        // Uses the configured default image when the config chain is non-null, otherwise the
        // bundled transparent drawable, shown while the request is pending.
        val placeholder =
            HydraAPI.defaultConfig?.inAppConfig?.defaultImage ?: R.drawable.transparent_fallback
        CoroutineScope(Dispatchers.Main).launch {
            Glide.with(context)
                .load(mediaUrl)
                .placeholder(placeholder)
                .override(200, 200)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        mediaDownloadCallback?.invoke(false)
                        Logger.v("loadMediaFromCache download status failure")
                        // Returning false leaves Glide's own failure handling in place instead of
                        // marking the event consumed.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Logger.v("loadMediaFromCache download status successful")
                        mediaDownloadCallback?.invoke(true)
                        // Returning false lets Glide still set the drawable into the view after
                        // the callback runs.
                        return false
                    }
                })
                .into(view)
        }
    }

    fun isGif(imageUrl: String): Boolean {
        return try {
            // Strings without a protocol make URL throw; the catch then returns false, sending
            // them to the static-image path.
            val uri = URL(imageUrl)
            val path = uri.path
            // The path excludes the query and fragment, so a trailing "?v=2" does not hide the
            // extension.
            path.isNotBlank() && path.lowercase().endsWith(".gif")
        } catch (e: Throwable) {
            Logger.v("isGif() : $e")
            false
        }
    }
}
