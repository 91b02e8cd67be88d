/*
 * Show-count setting, where count defaults to Int.MAX_VALUE and dailyRefresh to null.
 */
package com.telverix.hydra.gamification.model

data class ShowCountConfig(
    val count: Int = Int.MAX_VALUE,
    val dailyRefresh: Boolean? = null
)
