/*
 * Fills the expanded part of an inbox row from an ExpandableInboxItem: the CTA buttons, the full
 * title and message, and the expanded image. Each part follows the message's expanded flag. A
 * collapsed row gets a two-line title and message and no image or buttons. resetExpandableViews
 * returns a holder to that collapsed look without touching its texts.
 */
package com.telverix.hydra.inbox.ui.view

import android.content.Context
import android.widget.Button
import com.telverix.hydra.inbox.core.model.ExpandableInboxItem
import com.telverix.hydra.inbox.core.model.InboxMessage
import com.telverix.hydra.inbox.ui.helpers.ImageHelper
import com.telverix.hydra.inbox.ui.listView.InboxAdapter
import com.telverix.hydra.inbox.ui.listView.InboxMessageViewHolder
import com.telverix.hydra.inbox.ui.setVisibilityGone
import com.telverix.hydra.inbox.ui.setVisibilityVisible

/**
 * Fills an inbox row's expanded part: up to three buttons for the push's CTAs, the full title and
 * message, and the expanded image; a collapsed row shows none of them.
 */
internal object InboxAdapterUIController {

    fun setCTAs(context: Context, items: ExpandableInboxItem, vh: InboxMessageViewHolder, message: InboxMessage, adapter: InboxAdapter) {
        // Actions map to buttons by index: the first goes to positive, the second to neutral, the
        // third to negative, and any further actions get no button.
        val buttons = listOf<Button>(vh.positiveCta, vh.neutralCta, vh.negativeCta)
        // A collapsed row gets an empty list, so all three buttons are hidden. An expanded row
        // with two actions shows positive and neutral and hides negative.
        val actions = if (message.isExpanded) items.actions.orEmpty() else emptyList()
        buttons.forEachIndexed { i, button ->
            val action = actions.getOrNull(i)
            if (action == null) {
                setVisibilityGone(button)
            } else {
                button.text = action.actionText
                button.setOnClickListener {
                    // A tap marks the row read through the adapter and then hands the action to
                    // ActionHandler.
                    adapter.markAsRead(vh, message)
                    ActionHandler.onActionPerformed(context, action)
                }
                setVisibilityVisible(button)
            }
        }
    }

    fun setExpandedTitle(isExpanded: Boolean, items: ExpandableInboxItem, vh: InboxMessageViewHolder) {
        vh.title.maxLines = if (isExpanded) Int.MAX_VALUE else 2
        // A blank expanded title leaves the text the holder already shows.
        if (isExpanded && !items.title.isNullOrBlank()) vh.title.text = items.title
    }

    fun setExpandedMessage(isExpanded: Boolean, items: ExpandableInboxItem, vh: InboxMessageViewHolder) {
        vh.message.maxLines = if (isExpanded) Int.MAX_VALUE else 2
        if (isExpanded && !items.message.isNullOrBlank()) vh.message.text = items.message
    }

    fun setImage(context: Context, isExpanded: Boolean, items: ExpandableInboxItem, vh: InboxMessageViewHolder) {
        val image = items.image
        // The image loads into expandedImage only when the row is expanded and has an image URL;
        // otherwise the view is hidden.
        if (isExpanded && !image.isNullOrBlank()) {
            ImageHelper.downloadAppIconInCacheForImage(context, vh.expandedImage, image)
            setVisibilityVisible(vh.expandedImage)
        } else {
            setVisibilityGone(vh.expandedImage)
        }
    }

    fun resetExpandableViews(vh: InboxMessageViewHolder) {
        setVisibilityGone(vh.expandedImage, vh.positiveCta, vh.neutralCta, vh.negativeCta)
        vh.title.maxLines = 2
        vh.message.maxLines = 2
    }
}
