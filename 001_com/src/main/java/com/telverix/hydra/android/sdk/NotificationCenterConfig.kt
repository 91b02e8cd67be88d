/*
 * Parcelable notification-center settings: a default drawable, an offset, and optional
 * localization strings and locale, both of which default to null.
 */
package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import androidx.annotation.DrawableRes
import java.util.Locale

@Parcelize
data class NotificationCenterConfig (
    @DrawableRes val defaultImage: Int, // Resource ID
    val notificationCenterOffset: Int,
    val localizationStrings: NotificationCenterLocalizationStrings? = null,
    val locale: Locale? = null
) : Parcelable
