package com.pelnenix.player.core

import org.json.JSONObject

/**
 * The whole Recordings page in one parsed answer: the rows, the DVR capacity
 * (null when absent) and the tiers.
 */
data class RecordingsAnswer(
    val rows: List<RecordingRow>,
    val capacity: DvrCapacity?,
    val tiers: List<DvrTier>,
) {
    companion object {
        /**
         * Each part reads the same object on its own, so an absent section doesn't stop the
         * others.
         */
        fun fromJson(o: JSONObject): RecordingsAnswer = RecordingsAnswer(
            rows = RecordingRow.list(o),
            capacity = DvrCapacity.from(o),
            tiers = DvrTiers.list(o),
        )
    }
}
