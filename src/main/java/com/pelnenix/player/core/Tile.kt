package com.pelnenix.player.core

import org.json.JSONObject

// Home grid tile parsed from JSON.
data class Tile(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val thumb: String? = null,        // http(s) URL
    val badge: String? = null,
    val press: Press? = null,
    val progress: Float? = null,      // 0..1 (null if unknown)
    // Optional keys: `positionMs`/`durationMs` are exact milliseconds; `progress` (above), when
    // present, takes precedence over them for the fill.
    val poster: String? = null,       // optional artwork URL
    val positionMs: Long? = null,     // resume position (exact ms)
    val durationMs: Long? = null,     // total length (exact ms)
    val kind: String? = null,
    val source: String? = null,
) {
    /** Fill for the progress bar: explicit progress if present, else positionMs/durationMs clamped to 0..1. */
    val fraction: Float?
        get() {
            // An explicit progress wins even when position and duration are also set.
            progress?.let { return it }
            val p = positionMs
            val d = durationMs
            // A zero duration is excluded to avoid dividing by zero. For example, 30000 of 120000
            // ms gives 0.25, and a position past the end clamps to 1.
            if (p != null && d != null && d > 0) return (p.toFloat() / d.toFloat()).coerceIn(0f, 1f)
            return null
        }

    companion object {
        fun fromJson(o: JSONObject): Tile? {
            val title = o.optString("title").trim()
            if (title.isEmpty()) return null
            // Accept only absolute http(s) URLs, else null.
            fun url(key: String): String? {
                val u = o.optString(key, "")
                // The prefix check is case-sensitive, so relative paths and other schemes become
                // null.
                return if (u.startsWith("https://") || u.startsWith("http://")) u else null
            }
            // id falls back to the trimmed title. A negative position_ms or a non-positive
            // duration_ms is stored as null.
            return Tile(
                id = o.optString("id", title),
                title = title,
                subtitle = o.optString("subtitle", ""),
                thumb = url("thumb"),
                badge = o.optString("badge", "").takeIf { it.isNotBlank() },
                press = Press.fromJson(o.optJSONObject("press")),
                progress = if (o.has("progress")) o.optDouble("progress").toFloat().takeIf { !it.isNaN() }?.coerceIn(0f, 1f) else null,
                poster = url("poster"),
                positionMs = if (o.has("position_ms")) o.optLong("position_ms").takeIf { it >= 0 } else null,
                durationMs = if (o.has("duration_ms")) o.optLong("duration_ms").takeIf { it > 0 } else null,
                kind = o.optString("kind", "").takeIf { it.isNotBlank() },
                source = o.optString("source", "").takeIf { it.isNotBlank() },
            )
        }
    }
}
