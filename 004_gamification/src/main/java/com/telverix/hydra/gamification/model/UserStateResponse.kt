/*
 * Wraps a list of EntryPointState values, which is empty rather than null by default.
 */
package com.telverix.hydra.gamification.model

data class UserStateResponse(
    val states: List<EntryPointState> = emptyList()
)
