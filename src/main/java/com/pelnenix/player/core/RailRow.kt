package com.pelnenix.player.core

import org.json.JSONObject

/**
 * One row the menu offers, parsed from the server's rail. A row without a
 * valid id or a non-blank title is dropped.
 */
data class RailRow(
    val id: String,
    val title: String,
    val icon: String,
    val badge: String? = null,
) {
    companion object {
        private val ID = Regex("^[a-z0-9_-]{1,32}$")

        /**
         * Any row with an id outside lowercase letters, digits, '_' or '-', or longer than 32
         * characters, returns null.
         */
        fun fromJson(o: JSONObject): RailRow? {
            val id = o.optString("id")
            if (!ID.matches(id)) return null
            // Trimming first means a title of only spaces is dropped too.
            val title = o.optString("title").trim()
            if (title.isEmpty()) return null
            // A missing or malformed icon falls back to the row's id.
            val icon = o.optString("icon", id).takeIf { ID.matches(it) } ?: id
            val badge = o.optString("badge", "").takeIf { it.isNotBlank() }
            return RailRow(id, title, icon, badge)
        }
    }
}
