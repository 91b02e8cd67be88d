/*
 * Applies the gamification theme mode from GamificationThemeStore to Android configurations,
 * contexts and colors. Every public method reads GamificationThemeStore.theme at call time, so a
 * theme change takes effect on the next call with no cached state. NONE means no override: the
 * configuration and context methods return null or the original context, and isDarkMode reports
 * false. AUTO follows the system night bit, read from the given context's application or, when
 * there is no context, from the system resources.
 */
package com.telverix.hydra.gamification.ui.webview

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.ContextThemeWrapper
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.telverix.hydra.gamification.GamificationThemeStore
import com.telverix.hydra.gamification.ThemeMode

/**
 * Helper for gamification dark/light theme support.
 *
 * Reads the [com.telverix.hydra.gamification.ThemeMode] held by [GamificationThemeStore] and provides:
 * - A themed [Context] wrapper so views inflate with the correct night-mode
 * - [ContextCompat.getColor] wrapper respecting the theme override
 * - [isDarkMode] check
 */
internal object GamificationThemeHelper {

    /**
     * Returns a [Configuration] whose `uiMode` night bit matches the configured theme.
     * Returns `null` if the theme is `NONE`.
     */
    fun getNightModeOverride(baseConfig: Configuration): Configuration? {
        // With no context passed, AUTO reads Resources.getSystem(), so the override follows the
        // device rather than any app-level night setting.
        val nightModeFlags = resolveNightModeFlag(null) ?: return null
        val config = Configuration(baseConfig)
        // Clears only the night bits and sets the chosen one, keeping the UI type bits; for
        // example, uiMode 0x21 with LIGHT becomes (0x21 and not 0x30) or 0x10 = 0x11.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or nightModeFlags
        return config
    }

    fun getThemedContext(context: Context): Context {
        val nightModeFlags = resolveNightModeFlag(context) ?: return context
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.uiMode =
            (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or nightModeFlags
        val configContext = context.createConfigurationContext(configuration)
        // Wrapping the configuration context with the caller's theme keeps theme attributes
        // resolving as before, while resources come from the overridden night configuration.
        return ContextThemeWrapper(configContext, context.theme)
    }

    /**
     * Replacement for [ContextCompat.getColor] that applies the theme-appropriate
     * configuration before resolving the color resource.
     */
    fun getColor(context: Context, @ColorRes colorRes: Int): Int {
        // Builds a fresh themed context on each call, so the color reflects the current store
        // value.
        return ContextCompat.getColor(getThemedContext(context), colorRes)
    }

    fun getAppCompatNightMode(): Int? {
        return when (GamificationThemeStore.theme) {
            ThemeMode.NONE -> null
            ThemeMode.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
        }
    }

    fun isDarkMode(context: Context): Boolean {
        return when (GamificationThemeStore.theme) {
            ThemeMode.NONE -> false
            ThemeMode.AUTO -> isSystemDarkMode(context)
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
        }
    }

    // ── Private ─────────────────────────────────────────────────────────

    private fun resolveNightModeFlag(context: Context?): Int? {
        return when (GamificationThemeStore.theme) {
            ThemeMode.NONE -> null
            ThemeMode.LIGHT -> Configuration.UI_MODE_NIGHT_NO
            ThemeMode.DARK -> Configuration.UI_MODE_NIGHT_YES
            ThemeMode.AUTO -> {
                val isDark = if (context != null) isSystemDarkMode(context) else isSystemDarkModeFromSystem()
                if (isDark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            }
        }
    }

    private fun isSystemDarkMode(context: Context): Boolean {
        // Reads the application's configuration rather than the given context's, so a context
        // already overridden by getThemedContext does not decide what AUTO resolves to.
        val app = (context.applicationContext ?: context)
        val night = app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return night == Configuration.UI_MODE_NIGHT_YES
    }

    private fun isSystemDarkModeFromSystem(): Boolean {
        val night = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return night == Configuration.UI_MODE_NIGHT_YES
    }
}
