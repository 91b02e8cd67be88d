package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Class that contains all the strings that need to be localized in the NotificationCenter SDK.
 *
 * @property toolbarTitle The title of the toolbar used by SDK.
 * @property emptyInboxText The text that is displayed when the inbox is empty.
 * @property clearAllButtonText The text that is displayed on the clear all button.
 * @property clearAllDialogTitle The text that is displayed on the title of clear all dialog.
 * @property clearAllDialogMessage The text that is displayed on the message of clear all dialog.
 * @property clearAllDialogPositiveButton The text that is displayed on the positive button of clear all dialog.
 * @property clearAllDialogNegativeButton The text that is displayed on the negative button of clear all dialog.
 */
@Parcelize
data class NotificationCenterLocalizationStrings(
    val toolbarTitle: String? = null,
    val emptyInboxText: String? = null,
    val clearAllButtonText: String? = null,
    val clearAllDialogTitle: String? = null,
    val clearAllDialogMessage: String? = null,
    val clearAllDialogPositiveButton: String? = null,
    val clearAllDialogNegativeButton: String? = null
) : Parcelable
