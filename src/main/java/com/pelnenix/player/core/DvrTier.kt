package com.pelnenix.player.core

import org.json.JSONObject

/**
 * One tier in the server catalogue (`capacity.tiers`).
 *
 * @property id server id (e.g. `plus`); entries whose id does not match the
 *   allowed grammar are dropped.
 * @property name trimmed display name, or the id when none is sent.
 * @property capHours the tier's hour cap.
 * @property price pre-formatted price, or null when none is sent.
 */
data class DvrTier(
    val id: String,
    val name: String,
    val capHours: Int,
    val price: String?,
) {
    companion object {
        private val ID = Regex("^[a-z0-9_-]{1,32}\$")

        /** Lenient parse. Drops entries without a valid id or a positive cap. */
        fun fromJson(o: JSONObject?): DvrTier? {
            // A null entry, or an id outside the allowed grammar, drops the tier.
            val id = o?.optString("id")?.takeIf { it.matches(ID) } ?: return null
            // A missing, zero or negative cap drops the tier; the rules compare caps, so a tier
            // without one is useless.
            val hours = o.optInt("cap_hours", 0).takeIf { it > 0 } ?: return null
            // Blank names fall back to the id, and blank prices become null.
            return DvrTier(
                id = id,
                name = o.optString("name", id).trim().ifEmpty { id },
                capHours = hours,
                price = o.optString("price", "").trim().ifEmpty { null },
            )
        }
    }
}
