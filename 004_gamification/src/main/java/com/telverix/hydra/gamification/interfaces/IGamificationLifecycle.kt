package com.telverix.hydra.gamification.interfaces

/**
 * Provides app lifecycle awareness.
 */
internal interface IGamificationLifecycle {
    fun isAppInForeground(): Boolean
    /**
     * Null when no current screen name is available.
     */
    fun getCurrentScreenName(): String?
}
