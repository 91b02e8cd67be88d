/*
 * Splits entry points by trigger kind. filter keeps ACTION_EVENT items whose configured event name
 * equals the given event. filterScreenOnly keeps STATIC, EVENT or null-trigger items. Both log
 * their counts.
 */
package com.telverix.hydra.gamification.rules

import android.util.Log
import com.telverix.hydra.gamification.model.EntryPointData

class EventMatcher {

    fun filter(entryPoints: List<EntryPointData>, eventName: String): List<EntryPointData> {
        // Both conditions are required; an ACTION_EVENT item with no actionEventConfig never
        // matches, because its null name is unequal to the non-null eventName.
        val result = entryPoints.filter { ep ->
            ep.triggerType == TRIGGER_TYPE_ACTION_EVENT &&
                    ep.actionEventConfig?.eventName == eventName
        }
        Log.d(TAG, "  [EventMatcher] filter(event=$eventName): ${result.size}/${entryPoints.size} matched")
        result.forEach { ep ->
            Log.d(TAG, "  [EventMatcher] MATCH: id=${ep.id} name=${ep.name}")
        }
        return result
    }

    fun filterScreenOnly(entryPoints: List<EntryPointData>): List<EntryPointData> {
        val result = entryPoints.filter { ep ->
            ep.triggerType == null || ep.triggerType in SCREEN_TRIGGER_TYPES
        }
        val excluded = entryPoints.size - result.size
        if (excluded > 0) {
            Log.d(TAG, "  [EventMatcher] filterScreenOnly: excluded $excluded ACTION_EVENT entry points")
        }
        return result
    }

    companion object {
        private const val TAG = "GamificationRuleEngine"
        const val TRIGGER_TYPE_ACTION_EVENT = "ACTION_EVENT"
        private val SCREEN_TRIGGER_TYPES = setOf("STATIC", "EVENT")
    }
}
