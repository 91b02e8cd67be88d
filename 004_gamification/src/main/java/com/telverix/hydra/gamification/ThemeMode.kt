package com.telverix.hydra.gamification

/**
 * Theme mode for gamification entry point widgets.
 */
enum class ThemeMode {
    /**
     * NONE is the starting value before any set call.
     */
    NONE, AUTO, LIGHT, DARK
}
