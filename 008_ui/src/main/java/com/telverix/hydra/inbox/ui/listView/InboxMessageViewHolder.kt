/*
 * Binds one inbox message to a list row: it sets the title and body text, formats the creation
 * time in the configured or device locale, loads the optional icon, and applies text styles and
 * the unread dot by read status. The row's views are looked up once at construction and reused on
 * every bind call, so each bind has to reset anything a previous message may have set, as the icon
 * clearing does. updateViewAsRead is an override of the base holder, so it can restyle a row after
 * its read flag changes without rebinding the text.
 */
package com.telverix.hydra.inbox.ui.listView

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.inbox.core.model.InboxMessage
import com.telverix.hydra.inbox.ui.R
import com.telverix.hydra.inbox.ui.customFormat
import com.telverix.hydra.inbox.ui.helpers.ImageHelper
import com.telverix.hydra.inbox.ui.setAppearance
import com.telverix.hydra.inbox.ui.setVisibilityGone
import com.telverix.hydra.inbox.ui.setVisibilityVisible
import java.util.Locale
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal class InboxMessageViewHolder(view: View) : BaseViewHolder<InboxMessage>(view) {
    val view: View = view

    /**
     * Each lookup result is assigned to a non-null Kotlin type, so a row layout that lacks one of
     * these ids fails with an exception when the holder is constructed.
     */
    val image: ImageView = view.findViewById(R.id.imageView)
    var title: TextView = view.findViewById(R.id.title)
    var message: TextView = view.findViewById(R.id.message)
    var time: TextView = view.findViewById(R.id.time)
    val arrow: ImageView = view.findViewById(R.id.iv_arrow)

    var expandedImage: ImageView = view.findViewById(R.id.expanded_image)
    var positiveCta: AppCompatButton = view.findViewById(R.id.positive_cta)
    var neutralCta: AppCompatButton = view.findViewById(R.id.neutral_cta)
    var negativeCta: AppCompatButton = view.findViewById(R.id.negative_cta)
    val cardView : CardView = view.findViewById(R.id.cardView)

    override fun bind(context: Context, inboxMessage: InboxMessage) {
        title.text = inboxMessage.textContent.title

        message.text = inboxMessage.textContent.message

        if(inboxMessage.createdAt.isNotEmpty()){
            // Instant.parse accepts only an ISO-8601 instant and throws on any other format; the
            // result is then shifted into the device's current time zone for display.
            val instant= Instant.parse(inboxMessage.createdAt)
            val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())

            // The locale falls back to the device default when the HydraAPI config, its
            // notificationCenterConfig or its locale is null.
            val locale = HydraAPI.defaultConfig?.notificationCenterConfig?.locale ?: Locale.getDefault()
            time.text = localDateTime.customFormat(locale)

            // The icon view is cleared first, so a message without an image shows no icon.
            image.setImageDrawable(null)
            inboxMessage.mediaContent?.image?.let {
                ImageHelper.downloadImageInCacheForAppIcon(
                    context,
                    image,
                    it
                )
            }

            // Read styling and the unread dot go through the same method that is used when only
            // the read flag changes.
            updateViewAsRead(context, inboxMessage)

            setNotificationStyleOnValidityExpired(inboxMessage.validity)
        }
    }


    override fun updateViewAsRead(
        context: Context,
        inboxMessage: InboxMessage
    ) {
        // The dot view is looked up on each call instead of being held as a field.
        val readDotIV: ImageView =
            view.findViewById(R.id.read_dot_iv)

        setStylesBasedOnReadStatus(
            context,
            inboxMessage.isRead,
            title,
            message,
            time
        )

        if (inboxMessage.isRead) {
            setVisibilityGone(readDotIV)
        } else setVisibilityVisible(readDotIV)
    }

    /**
     * Public only so that tests can call it; everywhere else it is treated as private.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun setStylesBasedOnReadStatus(
        context: Context,
        isRead: Boolean,
        title: TextView,
        message: TextView,
        time: TextView
    ) {
        // Every view gets one style of a read/unread pair, and all three are always reapplied, so
        // a reused row never keeps the other state's look.
        val titleStyle = if (isRead)
            R.style.HydraReadInboxTitleTextStyle
        else
            R.style.HydraUnReadInboxTitleTextStyle

        val messageStyle = if (isRead)
            R.style.HydraReadInboxMessageTextStyle
        else
            R.style.HydraUnReadInboxMessageTextStyle

        val timeStyle = if (isRead)
            R.style.HydraReadInboxMessageTimeStyle
        else
            R.style.HydraUnReadInboxMessageTimeStyle

        title.setAppearance(context, titleStyle)
        message.setAppearance(context, messageStyle)
        time.setAppearance(context, timeStyle)
    }


    private fun setNotificationStyleOnValidityExpired(validity: String) {
        System.currentTimeMillis()
        try {
            if (validity.isNotBlank()) {
                // Only validates that the validity is a number; no style is applied yet
                validity.toLong()
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
}
