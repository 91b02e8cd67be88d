/*
 * Passed to onInitFailure: code -1 for thrown exceptions, -2 for blank userId.
 */
package com.telverix.hydra.gamification

data class GamificationError(
    val code: Int,
    val message: String,
    val cause: Throwable? = null
)
