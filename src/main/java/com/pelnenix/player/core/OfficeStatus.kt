/*
 * Builds an OfficeStatus from a status JSON object, reading each field leniently so that absent or
 * null values become null instead of throwing. The record holds plain values, and only fromJson
 * reads the JSON.
 */
package com.pelnenix.player.core

import java.time.Instant

import org.json.JSONObject

/**
 * Parsed office status. [state] is empty when the JSON omits it. Timestamps accept ISO-8601
 * strings or epoch millis; negative or unparseable values become null.
 */
data class OfficeStatus(
    val state: String,
    val copyGeneration: Long?,
    val lastMoveAtMs: Long?,
    val liveEdgeSeq: Long?,
    val healthySinceMs: Long?,
    val verdict: String?,
    val verdictGen: Long?,
) {
    companion object {
        fun fromJson(o: JSONObject?): OfficeStatus? {
            // A null object yields null rather than a status with an empty state.
            if (o == null) return null
            // Timestamps go through optString first, so a number such as 1700 becomes the text
            // "1700", fails Instant.parse, and is then read by optLong as 1700. Unparseable text
            // falls back to the default -1 and is dropped. The verdict generation is kept even
            // when the verdict text is blank.
            return OfficeStatus(
                state = o.optString("state", ""),
                copyGeneration = o.takeIf { it.has("copyGeneration") && !it.isNull("copyGeneration") }
                    ?.optLong("copyGeneration"),
                lastMoveAtMs = o.optString("lastMoveAt", "").takeIf { it.isNotBlank() }?.let { iso ->
                    runCatching { Instant.parse(iso).toEpochMilli() }
                        .getOrDefault(o.optLong("lastMoveAt", -1)).takeIf { it >= 0 }
                },
                liveEdgeSeq = o.takeIf { it.has("liveEdgeSeq") && !it.isNull("liveEdgeSeq") }
                    ?.optLong("liveEdgeSeq"),
                healthySinceMs = o.optString("healthySince", "").takeIf { it.isNotBlank() }?.let { iso ->
                    runCatching { Instant.parse(iso).toEpochMilli() }
                        .getOrDefault(o.optLong("healthySince", -1)).takeIf { ms -> ms >= 0 }
                },
                verdict = o.optJSONObject("verdict")?.optString("verdict", null)?.takeIf { it.isNotBlank() },
                verdictGen = o.optJSONObject("verdict")?.let { v ->
                    if (v.has("gen") && !v.isNull("gen")) v.optLong("gen") else null
                },
            )
        }
    }
}
