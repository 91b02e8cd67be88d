/*
 * Supplies default styling values for in-app views: color resources turned into "#RRGGBB" strings,
 * plus fixed text style and size strings.
 */
package com.telverix.hydra.inapp.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.telverix.hydra.inapp.R

object StyleHelper {

    fun dfTextColor(context: Context): String {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six uppercase digits, so
        // 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF and ContextCompat.getColor(context, R.color.textColor)))
    }

    fun dfBackgroundColor(context: Context): String {
        return String.format("#%06X", (0xFFFFFF and ContextCompat.getColor(context, R.color.backgroundColor)))
    }

    fun dfLayoutBackgroundColor(context: Context): String {
        return String.format("#%06X", (0xFFFFFF and ContextCompat.getColor(context, R.color.layoutBackgroundColor)))
    }

    fun dfPhoneBackgroundColor(context: Context): String {
        return String.format("#%06X", (0xFFFFFF and ContextCompat.getColor(context, R.color.phoneBackgroundColor)))
    }

    fun dfSelectedColor(context: Context): String {
        return String.format("#%06X", (0xFFFFFF and ContextCompat.getColor(context, R.color.selectedColor)))
    }

    fun dfUnselectedColor(context: Context): String {
        return String.format("#%06X", (0xFFFFFF and ContextCompat.getColor(context, R.color.unselectedColor)))
    }

    /**
     * Returned as a string, like the sizes and colors here.
     */
    fun dfTextStyle(): String {
        return "NORMAL"
    }

    /**
     * A bare number string with no unit attached.
     */
    fun dfTextSize(): String {
        return "16"
    }
}
