package com.pelnenix.player.core

import org.json.JSONObject

/**
 * The DVR `capacity` object from a server answer. `tier` and the caps are
 * owned by the server and merely displayed here.
 */
data class DvrCapacity(
    val tier: String,
    val capHours: Double,
    val usedHours: Double,
    val plusVisible: Boolean?, // upsell flags from the same payload;
    val maxBadgeVisible: Boolean?, // null when the payload does not carry them
) {
    /** 0..1, clamped; 0 when there is no positive cap. */
    val fraction: Float
        get() = if (capHours <= 0) 0f
        else (usedHours / capHours).toFloat().coerceIn(0f, 1f)

    companion object {
        private val TIER = Regex("^[a-z0-9_-]{1,32}\$")

        /** Lenient parse: null when the payload carries no usable capacity. */
        fun from(answer: JSONObject?): DvrCapacity? {
            val c = answer?.optJSONObject("capacity") ?: return null
            // A missing or malformed tier rejects the whole capacity rather than showing an
            // unnamed plan.
            val tier = c.optString("tier").takeIf { it.matches(TIER) } ?: return null
            // A missing, non-numeric, zero or negative cap means no usable capacity, so the caller
            // gets null instead of a bar with nothing to divide by.
            val capHours = c.optDouble("cap_hours", Double.NaN)
                .takeIf { !it.isNaN() && it > 0.0 } ?: return null
            // Unlike the cap, a bad or negative used value is tolerated and shown as zero usage.
            val usedHours = c.optDouble("used_hours", Double.NaN)
                .takeIf { !it.isNaN() && it >= 0.0 } ?: 0.0
            return DvrCapacity(
                tier = tier,
                capHours = capHours,
                usedHours = usedHours,
                plusVisible = flag(c, answer, "plus_visible"),
                maxBadgeVisible = flag(c, answer, "max_badge_visible"),
            )
        }

        /**
         * Upsell flags may live on the capacity object, the `upsell` object or
         * the envelope; the first one that has the key wins.
         */
        private fun flag(c: JSONObject, answer: JSONObject, key: String): Boolean? =
            listOfNotNull(c, answer.optJSONObject("upsell"), answer)
                .firstOrNull { it.has(key) }?.opt(key) as? Boolean
    }
}
