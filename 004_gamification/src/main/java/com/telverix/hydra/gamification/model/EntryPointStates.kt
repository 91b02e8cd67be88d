/*
 * Two string lists, collapse and expanded, each empty by default.
 */
package com.telverix.hydra.gamification.model

data class EntryPointStates(
    val collapse: List<String> = emptyList(),
    val expanded: List<String> = emptyList(),
)
