/*
 * Parses one guide group from JSON, rejecting ids that fail the pattern and falling back to
 * defaults for the other fields.
 */
package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

data class GuideGroup(
    val id: String,
    val title: String,
    val order: Int,
    val default: Boolean = false,
    val prepend: String? = null,
) {
    companion object {
        private val SAFE = Regex("^[a-z0-9_-]{1,32}$")
        fun fromJson(o: JSONObject?): GuideGroup? {
            if (o == null) return null
            val id = o.optString("id").trim()
            if (!SAFE.matches(id)) return null
            // A missing or blank title falls back to the id.
            val title = o.optString("title", id).trim().ifBlank { id }
            // prepend survives only if it matches the same pattern and differs from the group's
            // own id.
            val prepend = o.optString("prepend", "").trim().ifBlank { null }?.takeIf { SAFE.matches(it) && it != id }
            // A missing order becomes Int.MAX_VALUE, which sorts such groups after ordered ones.
            return GuideGroup(id = id, title = title, order = o.optInt("order", Int.MAX_VALUE),
                default = o.optBoolean("default", false), prepend = prepend)
        }
        fun parseArray(arr: JSONArray?): List<GuideGroup> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
        }
    }
}
