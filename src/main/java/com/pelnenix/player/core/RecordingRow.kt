/*
 * Turns the server's Recordings JSON into display rows, each of which maps its raw state to card
 * wording and decides whether it can be played. The companion's list() validates and filters the
 * entries, converts ISO-8601 start and end times to epoch milliseconds and returns the rows newest
 * first.
 */
package com.pelnenix.player.core

import java.time.Instant
import org.json.JSONObject

/** One row of the server's Recordings list. */
data class RecordingRow(
    val id: String,
    val name: String,
    val channelName: String,
    val state: String,
    val reason: String,
    val startMs: Long?,
    val endMs: Long?,
    val fraction: Double,
    val segments: Int,
) {
    /** Card-facing words for the server's state. */
    val words: String
        get() = when (state) {
            "complete" -> "Complete"
            "partial" -> "Partial — some minutes are missing"
            "scheduled" -> "Scheduled"
            "complete-to-the-end-date" -> "Complete — up to your service's end date"
            "missed" -> if (reason.contains("streams in use") || reason.contains("all_streams_in_use"))
                "Missed — all streams in use" else "Missed — nothing was recorded"
            "recording" -> "Recording now"
            else -> state.replaceFirstChar { it.uppercase() }
        }

    /** Finished recordings with at least one segment can be played. */
    val playable: Boolean
        get() = (state == "complete" || state == "partial" ||
            state == "complete-to-the-end-date") && segments > 0

    companion object {
        // Only path-safe ids are accepted.
        private val SAFE = Regex("^[A-Za-z0-9._@-]{1,128}$")

        /**
         * A null object or a missing "recordings" array yields an empty list.
         */
        fun list(o: JSONObject?): List<RecordingRow> {
            val arr = o?.optJSONArray("recordings") ?: return emptyList()
            val rows = ArrayList<RecordingRow>()
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped.
                val r = arr.optJSONObject(i) ?: continue
                val id = r.optString("id")
                // An id that fails SAFE drops the whole row instead of being escaped.
                if (!SAFE.matches(id)) continue
                // "kind" defaults to "recording" when absent, so only entries explicitly marked
                // "series" are excluded.
                if (r.optString("kind", "recording") == "series") continue
                // A start or end that is missing or fails Instant.parse becomes null through
                // runCatching, without dropping the row.
                rows += RecordingRow(
                    id = id,
                    name = r.optString("name", id),
                    channelName = r.optString("channel_name", r.optString("channel")),
                    state = r.optString("state"),
                    reason = r.optString("reason", ""),
                    startMs = runCatching { Instant.parse(r.optString("start")).toEpochMilli() }.getOrNull(),
                    endMs = runCatching { Instant.parse(r.optString("end")).toEpochMilli() }.getOrNull(),
                    fraction = r.optDouble("fraction", 0.0),
                    segments = r.optInt("segments", 0),
                )
            }
            // A null start sorts as epoch 0, so it falls behind every row with a later start. Ties
            // keep their server order because the sort is stable.
            return rows.sortedByDescending { it.startMs ?: 0L }  // newest first
        }
    }
}
