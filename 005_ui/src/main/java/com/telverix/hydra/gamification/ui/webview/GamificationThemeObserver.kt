/*
 * Calls onThemeChanged when the stored theme mode changes or, under AUTO, when the system night
 * bit changes. While attached, the store listener reports changes directly. On a later attach, the
 * observer catches up on changes made while detached by comparing against the theme and night bit
 * it last recorded. The host forwards configuration changes to onConfigurationChanged.
 */
package com.telverix.hydra.gamification.ui.webview

import android.content.Context
import android.content.res.Configuration
import com.telverix.hydra.gamification.GamificationThemeStore
import com.telverix.hydra.gamification.ThemeMode

internal class GamificationThemeObserver(private val onThemeChanged: () -> Unit) {

    private var attached = false
    private var lastSeenTheme: ThemeMode? = null
    private var lastNightMode: Int? = null

    private val listener = GamificationThemeStore.ThemeChangeListener { theme ->
        lastSeenTheme = theme
        onThemeChanged.invoke()
    }

    fun attach(context: Context) {
        if (attached) return
        attached = true
        GamificationThemeStore.addListener(listener)

        val currentMode = nightMode(context.resources.configuration)
        val previousTheme = lastSeenTheme
        val previousNightMode = lastNightMode
        lastSeenTheme = GamificationThemeStore.theme
        lastNightMode = currentMode

        // The first attach only records the baseline, so nothing fires.
        if (previousTheme == null) return

        val themeChanged = previousTheme != GamificationThemeStore.theme
        val autoModeChanged =
            GamificationThemeStore.theme == ThemeMode.AUTO &&
                (previousNightMode == null || previousNightMode != currentMode)

        if (themeChanged || autoModeChanged) {
            onThemeChanged.invoke()
        }
    }

    fun detach() {
        if (!attached) return
        attached = false
        GamificationThemeStore.removeListener(listener)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val currentMode = nightMode(newConfig)
        val previousNightMode = lastNightMode
        // The night bit is recorded even when the theme isn't AUTO, so a later switch to AUTO
        // compares against the latest value.
        lastNightMode = currentMode

        if (GamificationThemeStore.theme != ThemeMode.AUTO) return
        // Fires only on an actual flip, such as 0x10 to 0x20; a first call with no recorded mode
        // only stores it.
        if (previousNightMode != null && previousNightMode != currentMode) {
            onThemeChanged.invoke()
        }
    }

    private fun nightMode(config: Configuration): Int =
        config.uiMode and Configuration.UI_MODE_NIGHT_MASK
}
