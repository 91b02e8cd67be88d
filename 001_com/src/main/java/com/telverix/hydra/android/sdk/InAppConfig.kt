/*
 * Parcelable in-app message settings: a default drawable, plus flags that default to SDK handling
 * with fallback enabled.
 */
package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import androidx.annotation.DrawableRes

@Parcelize
data class InAppConfig (
    @DrawableRes val defaultImage: Int,
    val isSelfHandledInAppMessageEnabled: Boolean = false,
    val shouldFallbackToSDKHandlingInAppMessage: Boolean = true
) : Parcelable
