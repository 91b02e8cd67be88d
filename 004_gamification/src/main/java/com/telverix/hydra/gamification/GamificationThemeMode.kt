/*
 * Three theme choices: AUTO, plus fixed LIGHT and DARK modes.
 */
package com.telverix.hydra.gamification

enum class GamificationThemeMode {
    AUTO, LIGHT, DARK
}
