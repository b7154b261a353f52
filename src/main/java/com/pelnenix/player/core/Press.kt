package com.pelnenix.player.core

import org.json.JSONObject

/** A playback request decoded from a door's `open` object: a sealed hierarchy
 *  so callers can `when` over every kind without an else. */
sealed class Press {
    data class Recording(val id: String, val positionMs: Long? = null) : Press()
    data class Video(val videoId: String) : Press()
    data class Live(val channelId: String) : Press()
    data class Vault(val id: String) : Press()
    object VaultOffer : Press()

    companion object {
        /**
         * Anchored: the whole id must be 1 to 128 letters, digits, dots, underscores or hyphens,
         * so a missing key ("" from optString) fails.
         */
        private val SAFE = Regex("^[A-Za-z0-9._-]{1,128}$")
        /**
         * Video ids take 6 to 32 characters and, unlike SAFE, no dot.
         */
        private val VIDEO = Regex("^[A-Za-z0-9_-]{6,32}$")

        /** Decode an `open` object. Null = an unknown kind, or an id that
         *  fails validation. */
        fun fromJson(o: JSONObject?): Press? {
            o ?: return null
            return when (o.optString("kind")) {
                "recording" -> {
                    val id = o.optString("id").takeIf(SAFE::matches) ?: return null
                    // Absent, zero, negative or non-numeric offsets all give null, since optLong
                    // yields 0 for non-numbers.
                    val position = if (o.has("position_ms")) o.optLong("position_ms").takeIf { it > 0 } else null
                    Recording(id, position)
                }
                "video" -> Video(o.optString("video").takeIf(VIDEO::matches) ?: return null)
                "live" -> Live(o.optString("channel").takeIf(SAFE::matches) ?: return null)
                "vault" -> Vault(o.optString("id").takeIf(SAFE::matches) ?: return null)
                "vault_offer" -> VaultOffer
                else -> null
            }
        }
    }
}
