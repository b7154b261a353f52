package com.pelnenix.player.core

import org.json.JSONObject

/**
 * Optional "games" page capability (TV face descriptor `games`). Malformed
 * sub-fields degrade to hidden/default; only http:// and https:// urls of at
 * most 2048 characters are accepted.
 */
data class GamesConfig(
    val enabled: Boolean,
    val url: String?,
    val label: String,
) {
    /** Button visibility: enabled AND a valid url. */
    val visible: Boolean get() = enabled && url != null

    companion object {
        const val DEFAULT_LABEL = "Games"

        fun fromFace(face: JSONObject?): GamesConfig {
            val node = face?.optJSONObject("games")
                ?: return GamesConfig(false, null, DEFAULT_LABEL)
            // Only a JSON boolean enables the page; a string "true" leaves it disabled.
            val enabled =
                if (node.has("enabled") && node.opt("enabled") is Boolean) node.optBoolean("enabled")
                else false
            // A non-string url, such as a number, counts as absent instead of being converted.
            val url =
                if (node.has("url") && node.opt("url") is String) validUrl(node.optString("url", ""))
                else null
            val label =
                if (node.has("label") && node.opt("label") is String) {
                    // A blank label falls back to DEFAULT_LABEL.
                    node.optString("label", "").trim().ifBlank { null }
                } else {
                    null
                }
            // The url is dropped when the page is disabled.
            return GamesConfig(enabled, if (enabled) url else null, label ?: DEFAULT_LABEL)
        }

        private fun validUrl(raw: String?): String? {
            val s = raw?.trim() ?: return null
            if (s.isEmpty()) return null
            if (!(s.startsWith("https://") || s.startsWith("http://"))) return null
            // The length limit applies after trimming.
            if (s.length > 2048) return null
            return s
        }
    }
}
