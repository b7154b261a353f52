/*
 * Holds a parsed verdict and an optional gen string read from a JSON object. Verdict text that is
 * missing or not recognised becomes UNKNOWN instead of failing.
 */
package com.pelnenix.player.core

import org.json.JSONObject

data class StatusVerdict(
    val verdict: Verdict,
    val gen: String?,
) {
    enum class Verdict {
        COPY_SUSPECT, STREAM_CLEAN, MOVING, UNKNOWN;

        companion object {
            /**
             * Matching ignores case, so "MOVING" and "moving" both give MOVING. A null value falls
             * to the else branch and gives UNKNOWN.
             */
            fun parse(raw: String?): Verdict = when (raw?.lowercase()) {
                "copy_suspect" -> COPY_SUSPECT
                "stream_clean" -> STREAM_CLEAN
                "moving" -> MOVING
                else -> UNKNOWN
            }
        }
    }

    companion object {
        /** Reads "verdict" and "gen"; an empty gen reads as absent. Null in, null out. */
        fun fromJson(o: JSONObject?): StatusVerdict? {
            if (o == null) return null
            return StatusVerdict(
                Verdict.parse(o.optString("verdict", null)),
                o.optString("gen", null)?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
