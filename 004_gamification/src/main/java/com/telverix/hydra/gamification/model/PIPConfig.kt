package com.telverix.hydra.gamification.model

/**
 * Picture-in-picture video settings; an absent flag reads as off.
 */
data class PIPConfig(
    val loopVideoPIP: Boolean? = null,
    val muteOnDefaultPIP: Boolean? = null
)
