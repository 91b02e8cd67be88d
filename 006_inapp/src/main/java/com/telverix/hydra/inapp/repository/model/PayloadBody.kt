/*
 * Parcelable message body where only message is required; other fields default to null, and type
 * defaults to POPUP.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PayloadBody (
    val type: TemplateType? = TemplateType.POPUP,
    val title: String?=null,
    val message: String,
    val image: String? = null,
    val ctas:List<CTA>?= null,
    val feedbackOptions: FeedbackOptions?=null,
) : Parcelable
