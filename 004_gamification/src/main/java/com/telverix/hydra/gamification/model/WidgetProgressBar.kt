/*
 * Widget progress bar texts, both nullable and null by default.
 */
package com.telverix.hydra.gamification.model

data class WidgetProgressBar(
    val progressRewardText: String? = null,
    val progressLabel: String? = null
)
