package com.pelnenix.player.core

import org.json.JSONObject

/** One game on the Games screen. */
data class GameRow(
    val id: String,
    val home: GameTeam?,
    val away: GameTeam?,
    /** One of "pre", "in", "post"; anything else is read as "pre". */
    val status: String,
    val statusDetail: String,
    val statusLong: String,
    /** Epoch ms; null when missing or not positive. */
    val startEpochMs: Long?,
    /** End time in epoch ms; null when missing or not positive. */
    val endEpochMs: Long?,
    /** Channel-number hint. */
    val channelHint: String,
    val network: String,
) {
    /** LIVE badge rule: in progress AND a real score is present. */
    val isLive: Boolean get() = status == "in" && liveScorePresent

    /**
     * A score of -1 means none was given, so one non-negative score on either side counts as
     * present.
     */
    private val liveScorePresent: Boolean
        get() = (home?.score ?: -1) >= 0 || (away?.score ?: -1) >= 0

    /** Sort rank: in-progress → upcoming → final. */
    val rank: Int
        get() = when (status) {
            "in" -> 0
            "post" -> 2
            else -> 1
        }

    val contentDescription: String
        get() {
            val a = away?.name ?: "?"
            val h = home?.name ?: "?"
            // statusLong is used only when statusDetail is blank; e.g. away "A" with no home gives
            // "A at ?".
            val detail = statusDetail.ifBlank { statusLong }
            return if (detail.isBlank()) "$a at $h" else "$a at $h — $detail"
        }

    companion object {
        fun fromJson(o: JSONObject?): GameRow? {
            if (o == null) return null
            val id = o.optString("id", "").trim()
            // A missing or blank id drops the whole row rather than keeping an unaddressable game.
            if (id.isEmpty()) return null
            return GameRow(
                id = id,
                home = team(o.optJSONObject("home")),
                away = team(o.optJSONObject("away")),
                status = o.optString("status", "").let { if (it in LEGAL) it else "pre" },
                statusDetail = o.optString("status_detail", ""),
                statusLong = o.optString("status_long", ""),
                startEpochMs = if (o.has("start_epoch_ms")) {
                    // Zero, negative or non-numeric values all become null.
                    o.optLong("start_epoch_ms").takeIf { it > 0 }
                } else {
                    null
                },
                endEpochMs = if (o.has("end_epoch_ms")) {
                    o.optLong("end_epoch_ms").takeIf { it > 0 }
                } else {
                    null
                },
                channelHint = o.optString("channel_hint", ""),
                network = o.optString("network", ""),
            )
        }

        private fun team(o: JSONObject?): GameTeam? {
            if (o == null) return null
            val name = o.optString("name", "").trim()
            val abbr = o.optString("abbr", "").trim()
            // A team with neither name nor abbr is null, so isLive then rests on the other side's
            // score.
            if (name.isEmpty() && abbr.isEmpty()) return null
            return GameTeam(
                name = name,
                abbr = abbr,
                score = if (o.has("score")) o.optInt("score", -1) else -1,
            )
        }

        /**
         * Any other status is stored as "pre", so rank's else branch also covers "pre".
         */
        private val LEGAL = setOf("pre", "in", "post")
    }
}
