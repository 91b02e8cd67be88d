/*
 * Holds optional text for each content state; Gson maps the hyphenated JSON keys "in-progress" and
 * "in-progress-daycompleted" onto camel-case fields.
 */
package com.telverix.hydra.gamification.model

import com.google.gson.annotations.SerializedName

data class ContentState(
    val completed: ContentStateItem? = null,
    @SerializedName("in-progress")
    val inProgress: ContentStateItem? = null,
    @SerializedName("in-progress-daycompleted")
    val inProgressDayCompleted: ContentStateItem? = null,
    val pristine: ContentStateItem? = null,
)
