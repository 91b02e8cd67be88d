/*
 * Loads an image URL into an ImageView through Glide, choosing fallback drawables by a flag. The
 * app-icon path falls back to the configured default image or a built-in one. The other path shows
 * a transparent drawable while loading and on failure. Both public methods only set the flag, and
 * load results are just logged.
 */
package com.telverix.hydra.inbox.ui.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inbox.ui.R

internal object ImageHelper {

    /**
     * Passes forAppIcon as true, so a failed load shows the default or the notification fallback
     * image.
     */
    fun downloadImageInCacheForAppIcon(context: Context, imageView: ImageView, imageUrl: String) {
        renderImageUsingGlide(true, context, imageView, imageUrl)
    }

    /**
     * Passes forAppIcon as false, so both loading and failure show a transparent drawable.
     */
    fun downloadAppIconInCacheForImage(context: Context, imageView: ImageView, imageUrl: String) {
        renderImageUsingGlide(false, context, imageView, imageUrl)
    }

    @SuppressLint("CheckResult")
    private fun renderImageUsingGlide(
        forAppIcon: Boolean,
        context: Context,
        imageView: ImageView,
        imageUrl: String
    ) {
        // Using SIZE_ORIGINAL for both sides loads the image at its full size instead of scaling
        // it to the view.
        val requestBuilder = Glide.with(context)
            .load(imageUrl)
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Logger.d("Glide failed to load image: ${e?.message}")
                    return false // Allow other listeners or fallback mechanisms
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Logger.d("Glide successfully loaded image")
                    return false // Let Glide set the resource into the target
                }
            })

        // This is null when there is no default config, no notification center config or no
        // default image.
        val defaultImageResId =
            HydraAPI.defaultConfig?.notificationCenterConfig?.defaultImage

        // The app-icon path sets only an error drawable, with no placeholder.
        if (forAppIcon) {
            if (defaultImageResId != null) {
                requestBuilder.error(defaultImageResId)
            } else {
                requestBuilder.error(R.drawable.notification_center_fallback)
            }
        } else {
            requestBuilder
                .error(R.drawable.transparent_fallback)
                .placeholder(R.drawable.transparent_fallback)
        }

        requestBuilder.into(imageView)
    }
}
