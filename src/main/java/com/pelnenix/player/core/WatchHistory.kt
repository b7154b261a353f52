package com.pelnenix.player.core

import org.json.JSONArray

/**
 * Recently watched channel ids, newest first, on this device only.
 *
 * Scoped per household like the view memory, so another profile switched in
 * does not inherit it.
 */
class WatchHistory(private val rows: Rows, private val householdId: String) {

    private val key get() = "recent:$householdId"

    /** The last [KEEP] pressed channel ids, most recent first. */
    fun ids(): List<String> =
        runCatching {
            // A missing row or any parse failure yields an empty list.
            val arr = JSONArray(rows.get(key) ?: return emptyList())
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())

    fun watched(channelId: String) {
        // A re-watched id moves to the front without duplication, capped at KEEP; [b, a] after
        // watching a becomes [a, b].
        val next = (listOf(channelId) + ids().filterNot { it == channelId }).take(KEEP)
        rows.put(key, JSONArray(next).toString())
    }

    companion object { const val KEEP = 12 }
}
