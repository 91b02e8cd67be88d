package com.telverix.hydra.gamification.ui.entrypoints

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import com.telverix.hydra.gamification.model.ContentItem
import com.telverix.hydra.gamification.model.EntryPointData

/**
 * Tooltip entry point that renders a text label with optional styling.
 * The label text and colour are sourced from [ContentItem.tooltipText] and
 * [ContentItem.tooltipColor] in the entry point response.
 *
 * Interactions:
 *   - Tap → [onEntryPointClick].
 *   - Bind → [onEntryPointLoad].
 */
class TooltipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    var onEntryPointLoad: ((EntryPointData) -> Unit)? = null
    var onEntryPointClick: ((EntryPointData) -> Unit)? = null

    private var entryPointData: EntryPointData? = null

    private val textView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val dp = resources.displayMetrics.density
        // Padding is 12dp horizontally and 6dp vertically, e.g. 36px and 18px at density 3.0.
        val pad = (12 * dp).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
    }

    init {
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Only the first content item is used. When it is missing, bind returns early: no text, click
     * listener or load callback is set, though the data is still stored.
     */
    fun bind(data: EntryPointData) {
        entryPointData = data

        // Deep-link and web-link URLs go into different attribute keys; any other action type adds
        // neither.
        val content = data.mobile?.content?.firstOrNull() ?: return

        // A null tooltipText clears any earlier label instead of leaving stale text.
        val tooltipText = content.tooltipText ?: ""
        textView.text = tooltipText
        // An empty or unparseable colour leaves the previous text colour in place, including one
        // set by an earlier bind.
        if (!content.tooltipColor.isNullOrEmpty()) {
            try {
                textView.setTextColor(Color.parseColor(content.tooltipColor))
            } catch (_: Exception) {
                // invalid colour string — keep default
            }
        }

        // Reposition based on tooltipPosition
        val lp = textView.layoutParams as LayoutParams
        lp.gravity = FloatingButtonView.positionToGravity(content.tooltipPosition)
        textView.layoutParams = lp

        // The listener reads the stored field at tap time, so a later bind changes what the tap
        // reports.
        setOnClickListener {
            entryPointData?.let { ep -> onEntryPointClick?.invoke(ep) }
        }

        // Notify load
        entryPointData?.let { ep -> onEntryPointLoad?.invoke(ep) }
    }
}
