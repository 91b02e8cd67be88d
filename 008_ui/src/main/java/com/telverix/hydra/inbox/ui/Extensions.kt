/*
 * Small view and date helpers for the inbox UI: a date-time formatter, bulk visibility setters,
 * and style appliers for text and card views.
 */
package com.telverix.hydra.inbox.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.cardview.R
import androidx.cardview.widget.CardView
import androidx.core.widget.TextViewCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Treats the value as wall-clock time in the device's current zone, then formats it. Because hh
 * with a gives a zero-padded 12-hour clock, 14:07 prints as 02:07PM in an English locale.
 */
internal fun LocalDateTime.customFormat(locale: Locale = Locale.getDefault()): String {
    val instant = this.toInstant(TimeZone.currentSystemDefault())
    val date = Date(instant.toEpochMilliseconds()) // Convert to Date
    val formatter = SimpleDateFormat("d MMM yyyy, hh:mma", locale)
    return formatter.format(date)
}

internal fun ImageView.setImage(id: Int) {
    this.setImageResource(id)
}

internal fun setVisibilityVisible(vararg views: View) {
    views.forEach {
        it.visibility = View.VISIBLE
    }
}

internal fun setVisibilityInvisible(vararg views: View) {
    views.forEach {
        it.visibility = View.INVISIBLE
    }
}

internal fun setVisibilityGone(vararg views: View) {
    views.forEach {
        it.visibility = View.GONE
    }
}

internal fun TextView.setAppearance(context: Context?, @StyleRes res: Int?) {
    // Does nothing if either argument is null. The context is only null-checked; it is not used to
    // apply the style.
    if (context == null || res == null) return
    TextViewCompat.setTextAppearance(this, res)
}

internal fun CardView.setCardAAppearance(context: Context?, @StyleRes res: Int) {
    // Reads the card background colour from the style, using 0 if the style does not set it. With
    // a null context, nothing changes.
    val typedArray = context?.obtainStyledAttributes(res, R.styleable.CardView)
    typedArray?.getColor(R.styleable.CardView_cardBackgroundColor, 0)?.let { color ->
        this.setBackgroundColor(color)
    }
    typedArray?.recycle()
}
