/*
 * Holds one content entry read from JSON through Gson, with tooltip, layout, colour, image and
 * height settings, up to three actions, and nested state objects. Two properties take JSON keys
 * other than their own names: "_id" fills id and "IWidgetState" fills widgetStates.
 */
package com.telverix.hydra.gamification.model

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a null default, Kotlin adds a no-argument constructor that Gson can
 * use, so any key missing from the JSON stays null.
 */
data class ContentItem(
    val tooltipText: String? = null,
    val tooltipColor: String? = null,
    val tooltipPosition: String? = null,
    val type: String? = null,
    val openLayout: String? = null,
    val campaignId: String? = null,
    val url: String? = null,
    val closeIcon: String? = null,
    val backgroundColor : String? = null,
    val backgroundImage : String? = null,
    val lightUrl : String? = null,
    val darkUrl : String? = null,
    val absoluteHeight : Double? = null,
    val relativeHeight: Double? = null,
    val closeOnDeepLink: Boolean? = null,
    val action: ActionData? = null,
    val primaryCta: ActionData? = null,
    val secondaryCta: ActionData? = null,
    @SerializedName("_id")
    val id: String? = null,
    val typeId: String? = null,
    val progressBarIcon : String? = null,
    val progressMeterIcon : String? = null,

    @SerializedName("IWidgetState")
    val widgetStates: List<WidgetState>? = null,
    val nativeStyle: NativeStyle? = null,
    val contentStates: ContentState? = null,
    val entryPointStates: EntryPointStates? = null

)
