/*
 * Keeps a priority-ordered queue of entry points waiting to be shown, plus the id of the one
 * currently shown. enqueue drops ids that are already queued or active, then re-sorts the whole
 * queue. dequeue hands out the head and records it as active until onDismissed or clear resets it.
 * clearScreenTriggered prunes screen-triggered items and keeps ACTION_EVENT ones.
 */
package com.telverix.hydra.gamification.rules

import android.util.Log
import com.telverix.hydra.gamification.model.EntryPointData

class CampaignQueue {
    private val queue = ArrayDeque<EntryPointData>()
    private var activeEntryPointId: String? = null

    fun enqueue(entryPoints: List<EntryPointData>) {
        if (entryPoints.isEmpty()) return

        val existingIds = queue.mapTo(mutableSetOf()) { it.id }
        // Counting the active id as existing stops a currently shown entry point from being queued
        // again until onDismissed runs.
        activeEntryPointId?.let { existingIds.add(it) }

        val newItems = entryPoints.filter { it.id !in existingIds }
        if (newItems.isEmpty()) {
            Log.d(TAG, "  [CampaignQueue] enqueue: all ${entryPoints.size} items already in queue, skipped")
            return
        }

        val skipped = entryPoints.size - newItems.size
        if (skipped > 0) {
            Log.d(TAG, "  [CampaignQueue] enqueue: skipped $skipped duplicate(s)")
        }

        queue.addAll(newItems)
        // Re-sorting after appending keeps the deque in COMPARATOR order, so dequeue always takes
        // the highest priority; for example, with priorities 5 and 1 queued, adding 3 yields 5, 3,
        // 1.
        val sorted = queue.sortedWith(COMPARATOR)
        queue.clear()
        queue.addAll(sorted)
        Log.d(TAG, "  [CampaignQueue] enqueued ${newItems.size} items, total=${queue.size}")
        queue.forEach { ep ->
            val id = ep.id
            val priority = ep.mobile?.conditions?.priority ?: 0
            val createdAt = ep.createdAt ?: "null"
            val triggerType = ep.triggerType ?: "null"
            Log.d(TAG, "  [CampaignQueue]   id=$id priority=$priority createdAt=$createdAt trigger=$triggerType")
        }
    }

    /**
     * Returns the head without marking it active.
     */
    fun peek(): EntryPointData? = queue.firstOrNull()

    fun dequeue(): EntryPointData? {
        val item = if (queue.isNotEmpty()) queue.removeFirst() else null
        if (item != null) {
            activeEntryPointId = item.id
            Log.d(TAG, "  [CampaignQueue] dequeued: id=${item.id} name=${item.name}, remaining=${queue.size}")
        }
        return item
    }

    fun onDismissed() {
        activeEntryPointId = null
    }

    fun hasNext(): Boolean = queue.isNotEmpty()

    fun clear() {
        val size = queue.size
        queue.clear()
        activeEntryPointId = null
        if (size > 0) Log.d(TAG, "  [CampaignQueue] cleared $size items")
    }

    fun clearScreenTriggered() {
        val before = queue.size
        queue.removeAll { ep ->
            // Removes screen-triggered items (STATIC, EVENT or legacy null); ACTION_EVENT items remain.
            ep.triggerType == null || ep.triggerType == "STATIC" || ep.triggerType == "EVENT"
        }
        val removed = before - queue.size
        if (removed > 0) {
            Log.d(TAG, "  [CampaignQueue] clearScreenTriggered: removed $removed screen-triggered items, ${queue.size} event-triggered items remain")
        }
    }

    fun size(): Int = queue.size

    companion object {
        private const val TAG = "GamificationRuleEngine"
        /**
         * Orders by priority descending, with a missing priority counted as 0, then by createdAt
         * string descending. The lexically larger timestamp wins ties, and a missing createdAt
         * sorts last.
         */
        val COMPARATOR = compareByDescending<EntryPointData> { ep ->
            ep.mobile?.conditions?.priority ?: 0
        }.thenByDescending { ep ->
            ep.createdAt ?: ""
        }
    }
}
