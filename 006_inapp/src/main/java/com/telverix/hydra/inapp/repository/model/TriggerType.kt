/*
 * Turns trigger strings into TriggerType through a lookup map built once from each constant's
 * value.
 */
package com.telverix.hydra.inapp.repository.model

enum class TriggerType(val value: String) {

    INSTANT("INSTANT"),

    APP_LAUNCH("APP_LAUNCH"),

    CUSTOM("");

    companion object {
        private val TRIGGERS_MAP: Map<String, TriggerType> = values().associateBy { it.value }
        fun fromValue(value: String): TriggerType {
            // Unmatched strings such as "ON_CLICK" resolve to CUSTOM rather than failing.
            return TRIGGERS_MAP[value] ?: CUSTOM
        }
    }
}
