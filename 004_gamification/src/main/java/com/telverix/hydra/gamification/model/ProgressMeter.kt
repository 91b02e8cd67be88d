package com.telverix.hydra.gamification.model

/**
 * A widget step's progress meter: how far along the user is out of the total.
 */
data class ProgressMeter(
    val current: Int? = null,
    val total: Int? = null
)
