package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The tier catalogue and its built-in fallback [MODEL], used for tiers the
 * server does not send.
 */
object DvrTiers {
    const val TRIAL = "trial"
    const val BASIC = "basic"
    const val PLUS = "plus"
    const val MAX = "max"

    val MODEL: List<DvrTier> = listOf(
        DvrTier(TRIAL, "Trial", capHours = 20, price = null),
        DvrTier(BASIC, "Included", capHours = 100, price = null),
        DvrTier(PLUS, "DVR Plus", capHours = 300, price = "\$5/mo"),
        DvrTier(MAX, "DVR Max", capHours = 600, price = "\$3/mo"),
    )

    /**
     * The table rules run on: the sent tiers first, then the [MODEL] tiers
     * whose ids were not sent, without duplicate ids.
     */
    fun table(sent: List<DvrTier>): List<DvrTier> {
        // Sent tiers override [MODEL] by id; e.g. sent [plus 400] gives plus 400, trial, basic,
        // max.
        val missingKnown = MODEL.filter { known -> sent.none { it.id == known.id } }
        // distinctBy keeps the first occurrence, so a duplicated sent id resolves to its first
        // entry.
        return (sent + missingKnown).distinctBy { it.id }
    }

    /** Lenient parse of `tiers`, or else `capacity.tiers`. */
    fun list(o: JSONObject?): List<DvrTier> {
        // A top-level `tiers` array wins over `capacity.tiers`, even when empty.
        val a: JSONArray = o?.optJSONArray("tiers")
            ?: o?.optJSONObject("capacity")?.optJSONArray("tiers")
            ?: return emptyList()
        // Non-object and invalid entries are skipped rather than failing the list.
        return (0 until a.length()).mapNotNull { DvrTier.fromJson(a.optJSONObject(it)) }
    }
}
