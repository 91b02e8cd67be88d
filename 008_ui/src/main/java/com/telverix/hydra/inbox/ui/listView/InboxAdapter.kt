package com.telverix.hydra.inbox.ui.listView

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.inbox.core.HydraInboxCoreApi
import com.telverix.hydra.inbox.core.model.Action
import com.telverix.hydra.inbox.core.model.CTATYPE
import com.telverix.hydra.inbox.core.model.ExpandableInboxItem
import com.telverix.hydra.inbox.core.model.InboxMessage
import com.telverix.hydra.inbox.core.model.MarshallingHelper
import com.telverix.hydra.inbox.ui.R
import com.telverix.hydra.inbox.ui.parser.ExpandableInboxItemParser
import com.telverix.hydra.inbox.ui.setCardAAppearance
import com.telverix.hydra.inbox.ui.setImage
import com.telverix.hydra.inbox.ui.setVisibilityGone
import com.telverix.hydra.inbox.ui.setVisibilityVisible
import com.telverix.hydra.inbox.ui.view.ActionHandler
import com.telverix.hydra.inbox.ui.view.InboxAdapterUIController
import java.util.Locale

/**
 * `onItemClicked` receives the holder's adapter position and the message each time a row is marked
 * as read, from either a tap or an arrow press.
 */
class InboxAdapter(private val context: Context, val onItemClicked: (Int, InboxMessage) -> Unit) :
    RecyclerView.Adapter<BaseViewHolder<in InboxMessage>>() {

    private var inboxMessages: MutableList<InboxMessage> = mutableListOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<InboxMessage> {
        // It's generally recommended to pass the parent's context for inflation
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.inbox_message_item, parent, false)

        // Determine the correct locale for layout direction from HydraConfig
        val hydraConfig = HydraAPI.defaultConfig
        // The locale configured in `HydraConfig` wins over the device locale, so rows can be
        // mirrored even when the app's own configuration is LTR.
        val locale = hydraConfig?.notificationCenterConfig?.locale ?: run {
            // Fallback: If HydraConfig or its locale is not set, use the locale of the current configuration.
            val configuration = Configuration(parent.context.resources.configuration) // Use a copy
            // `locales` exists only from API 24; older releases expose a single deprecated
            // `locale` field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!configuration.locales.isEmpty) configuration.locales.get(0) else Locale.getDefault()
            } else {
                @Suppress("DEPRECATION")
                configuration.locale ?: Locale.getDefault()
            }
        }

        val layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale)
        val directionName = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) "RTL" else "LTR"
        Log.d("InboxAdapter", "onCreateViewHolder() - Locale: ${locale.language}_${locale.country}, DisplayName: ${locale.displayName}, Setting item layout direction: $directionName ($layoutDirection)")
        // The direction is fixed once, when the holder is created, so a locale change affects only
        // holders inflated afterwards.
        view.layoutDirection = layoutDirection
        // Verify it was set
        Log.d("InboxAdapter", "onCreateViewHolder() - Item view layoutDirection set to: ${view.layoutDirection}")


        return InboxMessageViewHolder(view)
    }


    @VisibleForTesting
    fun getLineCount(textView: TextView, text: String?): Int {
        if (text.isNullOrEmpty()) return 0

        val paint = textView.paint
        // Measures against the laid-out width, so the result is meaningful only after layout;
        // callers run it inside `post`.
        val availableWidth = textView.width - textView.paddingLeft - textView.paddingRight // account for padding

        val staticLayout = StaticLayout(
            text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
            textView.lineSpacingMultiplier, textView.lineSpacingExtra, textView.includeFontPadding
        )

        return staticLayout.lineCount
    }

    @VisibleForTesting
    fun areAnyTextViewsMultiline(textView: TextView, text: String?): Boolean {
        val maxLines = 2
        // True only for three or more lines; exactly two lines does not count as overflowing.
        return getLineCount(textView, text) > maxLines
    }

    override fun onBindViewHolder(holder: BaseViewHolder<in InboxMessage>, position: Int) {
        val viewHolder = holder as InboxMessageViewHolder
        val message = inboxMessages[position]

        // Holders are recycled, so the expanded views and arrow image from the previous message
        // are cleared before binding.
        resetViews(viewHolder)
        viewHolder.bind(context, message)

        // These locals are shared by the two posted callbacks; the arrow decision waits until both
        // have run.
        var ellipsizeCount = 0
        var firstTitleCheck = false
        var secondMessageCheck = false

        // Check each view's height asynchronously and determine expandability based on the results
        if (message.payload.has("expandableDetails")) {
            // Once both checks have run, show the arrow only if there is something to expand
            val checkOnCompletion = fun(expandableItem: ExpandableInboxItem, count: Int) {
                if (ellipsizeCount == count) {
                    // Hides the arrow only when neither text exceeds two lines and there is no
                    // image, e.g. a one-line title with a two-line message and no image.
                    if (!firstTitleCheck && !secondMessageCheck && expandableItem.image == null) {
                        setVisibilityGone(viewHolder.arrow)
                    } else {
                        setVisibilityVisible(viewHolder.arrow)
                    }
                }
            }

            val expandableItems = getExpandableItems(message)

            // Post layout checks for expandability
            viewHolder.title.post {
                // Posting defers measurement until the view has a width; measuring immediately
                // could see a width of zero.
                firstTitleCheck = areAnyTextViewsMultiline(viewHolder.title, expandableItems.title)
                ellipsizeCount++
                checkOnCompletion(expandableItems, 2)
            }
            viewHolder.message.post {
                secondMessageCheck = areAnyTextViewsMultiline(viewHolder.message, expandableItems.message)
                ellipsizeCount++
                checkOnCompletion(expandableItems, 2)
            }

            // Handle arrow visibility based on expandability
            handleExpandability(viewHolder, position, expandableItems)
        } else {
            setVisibilityGone(viewHolder.arrow)
        }

        // Set up touch listener for the item view
        setupTouchListener(holder, position, message)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun handleExpandability(
        viewHolder: InboxMessageViewHolder,
        position: Int,
        expandableItems: ExpandableInboxItem
    ) {
        val arrow = viewHolder.arrow
        // Uses the bound position here; the arrow listener reads the holder's current position, as
        // rows inserted above are not rebound.
        val message = inboxMessages[position]

        InboxAdapterUIController.setCTAs(context, expandableItems, viewHolder, message, this)

        // Set the up/down arrow image based on expanded state
        val imageResId = if (message.isExpanded) R.drawable.arrow_up else R.drawable.arrow_down
        arrow.setImage(imageResId)

        // Show or hide additional details and image based on expanded state
        handleExpandableItemsVisibility(message.isExpanded, expandableItems, viewHolder, message)

        // Set up click listener on the arrow to toggle card expansion and mark as read
        arrow.setOnClickListener {
            // Any arrow press marks the message as read, whether it expands or collapses the card.
            markAsRead(viewHolder, message)

            // Toggle message card (item) expansion
            if (!message.isExpanded) {
                // Collapse the currently expanded card, if any
                val previousExpandedPosition = inboxMessages.indexOfFirst { it.isExpanded }
                if (previousExpandedPosition != RecyclerView.NO_POSITION) {
                    inboxMessages[previousExpandedPosition].isExpanded = false
                    // Each expanded-state change is saved through the core API, so it outlives the
                    // adapter.
                    updateInboxMessageExpandedState(inboxMessages[previousExpandedPosition])
                    notifyItemChanged(previousExpandedPosition)
                }

                // Expand the current card
                val currentPosition = viewHolder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    inboxMessages[currentPosition].isExpanded = true
                    updateInboxMessageExpandedState(inboxMessages[currentPosition])
                    notifyItemChanged(currentPosition)
                }
            } else {
                // Collapse the current card
                message.isExpanded = false
                updateInboxMessageExpandedState(message)
                val currentPosition = viewHolder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) notifyItemChanged(currentPosition)
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun setupTouchListener(holder: InboxMessageViewHolder, position: Int, message: InboxMessage) {
        // Pressed styling depends on whether the message has a primary action.
        val touchListener = View.OnTouchListener { view, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Set the card appearance to pressed style when touched
                    holder.cardView.setCardAAppearance(
                        context,
                        if (message.primaryAction != null) R.style.HydraPrimaryActionInboxCardStyle else R.style.HydraNonPrimaryActionInboxCardStyle
                    )
                }
                MotionEvent.ACTION_UP -> {
                    // Release marks the item read and then runs the primary action, if any.
                    markAsRead(holder, message)

                    // Set the card appearance back to normal (unpressed) style
                    holder.cardView.setCardAAppearance(context, R.style.HydraUnpressedInboxCardStyle)

                    // Call performActionOnRelease to handle specific actions when released
                    performActionOnRelease(holder, message)

                    // Calling `performClick` keeps accessibility click handling working, because
                    // this listener consumes the touch.
                    view.performClick()
                }
                MotionEvent.ACTION_CANCEL -> {
                    // Set the card appearance back to normal (unpressed) style in case of cancellation
                    holder.cardView.setCardAAppearance(context, R.style.HydraUnpressedInboxCardStyle)
                }
            }
            // Returning true consumes every event, including moves, so standard click handling on
            // `itemView` is not reached.
            true // Indicates the event is handled
        }

        // Attach the onTouchListener to the itemView
        holder.itemView.setOnTouchListener(touchListener)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun performActionOnRelease(holder: InboxMessageViewHolder, message: InboxMessage) {
        if (message.primaryAction != null) {
            // Set background color to indicate the action is being performed
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.hydra_unread_message_background_color))

            // Create an event action based on the primary action
            val eventAction =
                Action(message.primaryAction?.actionText, CTATYPE.valueOf(message.primaryAction?.type.toString()), message.primaryAction?.action)

            // Handle the action using a utility handler
            ActionHandler.onActionPerformed(context, eventAction)
        }

        // Update the UI to show the message as read
        holder.updateViewAsRead(context, message)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun handleExpandableItemsVisibility(
        isExpanded: Boolean,
        expandableItems: ExpandableInboxItem?,
        viewHolder: InboxMessageViewHolder,
        message: InboxMessage
    ) {
        if (expandableItems != null) {
            InboxAdapterUIController.setExpandedTitle(isExpanded, expandableItems, viewHolder)
            InboxAdapterUIController.setExpandedMessage(isExpanded, expandableItems, viewHolder)
            InboxAdapterUIController.setImage(context, isExpanded, expandableItems, viewHolder)
        }
    }

    internal fun markAsRead(holder: InboxMessageViewHolder, message: InboxMessage) {
        message.isRead = true
        // Reports `adapterPosition` at the time of the call, not the position captured at bind
        // time.
        onItemClicked(holder.adapterPosition, message)
        holder.updateViewAsRead(context, message)
    }

    override fun getItemCount(): Int = inboxMessages.size

    fun setInboxList(newInboxMessages: List<InboxMessage>) {
        // The diff must be computed before `inboxMessages` is cleared, because the callback holds
        // this same list object as its old list.
        val diffCallback = InboxDiffCallback(inboxMessages, newInboxMessages)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        inboxMessages.clear()
        inboxMessages.addAll(newInboxMessages)
        // Dispatch happens after the list is replaced, so the resulting bind calls read the new
        // contents.
        diffResult.dispatchUpdatesTo(this)
    }

    fun deleteMessage(position: Int): InboxMessage? {
        // An out-of-range position returns null and changes nothing.
        return if (position in inboxMessages.indices) {
            val deletedMessage = inboxMessages.removeAt(position)
            notifyItemRemoved(position)
            // Rebinds every row after the removed one, so their listeners capture the shifted
            // positions.
            notifyItemRangeChanged(position, inboxMessages.size)
            // Also deletes the message from the database through the private overload, not just
            // from the list.
            deleteMessage(deletedMessage)

            return deletedMessage
        } else {
            null
        }
    }

    private fun resetViews(viewHolder: InboxMessageViewHolder) {
        InboxAdapterUIController.resetExpandableViews(viewHolder)
        viewHolder.arrow.setImage(R.drawable.arrow_down)
    }

    private fun getExpandableItems(message: InboxMessage): ExpandableInboxItem {
        // Called on every bind, so the payload is parsed again each time.
        return ExpandableInboxItemParser.parseExpandableItems(message)
    }

    private fun updateInboxMessageExpandedState(message: InboxMessage) {
        HydraInboxCoreApi.getInstance().updateInboxMessageExpandedState(context, message, message.isExpanded)
    }

    private fun deleteMessage(deletedMessage: InboxMessage) {
        HydraInboxCoreApi.getInstance().deleteInboxMessageFromDB(context, with(MarshallingHelper) { deletedMessage.toInboxEntity() })
    }
}
