package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * A data class that represents the configuration of
 * the push notification. It is used to set the configuration of the push notification.
 *
 * @property smallIcon The drawable resource that is used as the small icon of the notification.
 * @property notificationColor The color resource that is used for the notification.
 * @property isMultipleNotificationInDrawerEnabled Determine if multiple notifications are enabled in the drawer.
 * @property isCrossPlatformEnabled Determine if cross platform is enabled for operations on push notifications
 */
@Parcelize
data class NotificationConfig(
    @DrawableRes val smallIcon: Int,
    @ColorRes val notificationColor: Int,
    val isMultipleNotificationInDrawerEnabled: Boolean = true,
    val isCrossPlatformEnabled: Boolean = false
) : Parcelable
