/*
 * Parcelable trigger that pairs an event name with a TriggerType, and whose attributes map
 * defaults to null.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Trigger(
    val eventName: String,
    val triggerType: TriggerType,
    val attributes: Map<String, String>? = null
) : Parcelable
