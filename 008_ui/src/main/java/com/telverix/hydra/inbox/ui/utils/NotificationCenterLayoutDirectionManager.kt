package com.telverix.hydra.inbox.ui.utils

import android.text.TextUtils
import java.util.Locale

/** The notification centre's layout direction for a locale: right to left for RTL scripts. */
class NotificationCenterLayoutDirectionManager {
    /**
     * Returns View.LAYOUT_DIRECTION_RTL or LAYOUT_DIRECTION_LTR, as TextUtils decides.
     */
    fun getLayoutDirectionForLocale(locale: Locale): Int = TextUtils.getLayoutDirectionFromLocale(locale)
}
