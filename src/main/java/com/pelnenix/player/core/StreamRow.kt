package com.pelnenix.player.core

import org.json.JSONObject

// One stream-picker row, parsed defensively from a `rows` array: entries
// that are not objects or have a blank `row` id are skipped rather than
// crashing. Pure org.json.
data class StreamRow(
    val row: String,
    val label: String,
    val detail: String,
    val size: String = "",    // empty when unknown
    val instant: Boolean = false,
) {
    companion object {
        fun list(o: JSONObject): List<StreamRow> {
            val arr = o.optJSONArray("rows") ?: return emptyList()
            // Bad entries are dropped without leaving gaps, so result positions can differ from
            // source indices.
            return (0 until arr.length()).mapNotNull { i ->
                val r = arr.optJSONObject(i) ?: return@mapNotNull null
                // optString yields "" for a missing id, and trimming also drops whitespace-only
                // ids, so both rows are skipped.
                val id = r.optString("row").trim()
                if (id.isEmpty()) return@mapNotNull null
                StreamRow(
                    row = id,
                    label = r.optString("label", "HD"),
                    detail = r.optString("detail", ""),
                    size = r.optString("size", ""),
                    instant = r.optBoolean("instant"),
                )
            }
        }
    }
}
