package com.telverix.hydra.gamification.ui.widgets

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.telverix.hydra.gamification.model.CampaignBanner
import com.telverix.hydra.gamification.model.ContentItem

/**
 * A multistep banner drawn natively: the current step's title, text and call to action, and the
 * campaign's progress through its steps, in the content's native style.
 */
class DynamicMultistepView(context: Context, content: ContentItem, banner: CampaignBanner?) : LinearLayout(context) {

    var onCtaClick: (() -> Unit)? = null
    var onCardClick: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        val style = content.nativeStyle
        // With no widget states, step stays null and the banner's own title and body show.
        val steps = content.widgetStates.orEmpty()
        // The step after the ones the campaign reports completed; the first when it reports none.
        val step = steps.firstOrNull { it.step == (banner?.stepsCompleted ?: 0) + 1 } ?: steps.firstOrNull()
        // Color.parseColor throws on a string it cannot parse.
        style?.backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
        addView(TextView(context).apply {
            text = step?.title ?: banner?.title
            style?.titleColor?.let { setTextColor(Color.parseColor(it)) }
        })
        addView(TextView(context).apply {
            text = step?.body ?: banner?.body
            style?.bodyColor?.let { setTextColor(Color.parseColor(it)) }
        })
        // The step's meter wins over the banner's counts. For example, totalSteps 2 and
        // stepsCompleted 1 draw a bar at 1 of 2. A total of 0 draws no bar.
        val total = step?.progressMeter?.total ?: banner?.totalSteps ?: 0
        if (total > 0) addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = total
            progress = step?.progressMeter?.current ?: banner?.stepsCompleted ?: 0
        })
        // A step without CTA text gets no button.
        step?.ctaText?.let { label ->
            addView(Button(context).apply {
                text = label
                style?.ctaTextColor?.let { setTextColor(Color.parseColor(it)) }
                setOnClickListener { onCtaClick?.invoke() }
            })
        }
        // Taps on the button go to its own listener, while the rest of the card goes to
        // onCardClick.
        setOnClickListener { onCardClick?.invoke() }
    }
}
