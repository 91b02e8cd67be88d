/*
 * Holds two lists of activity names, both empty by default.
 */
package com.telverix.hydra.gamification.model

data class AndroidScreenData(
    val allowedActitivityList: List<String> = emptyList(),
    val disallowedActitivityList: List<String> = emptyList()
)
