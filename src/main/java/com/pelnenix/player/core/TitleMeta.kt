/*
 * Builds a TitleMeta from a JSON title object, returning null when the object is null or lacks a
 * non-blank id or title. Episodes come from an optional array, and malformed or id-less entries
 * are dropped instead of failing the whole title.
 */
package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

// Title metadata (poster, overview and the episode list) parsed from a JSON title record.
data class TitleMeta(
    val id: String,
    val type: String,
    val title: String,
    val year: String = "",
    val poster: String? = null,
    val overview: String = "",
    val episodes: List<VaultEpisode> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject?): TitleMeta? {
            if (o == null) return null
            val id = o.optString("id").trim()
            val title = o.optString("title").trim()
            if (id.isEmpty() || title.isEmpty()) return null
            val eps = o.optJSONArray("episodes")?.let { a: JSONArray ->
                (0 until a.length()).mapNotNull { i ->
                    val e = a.optJSONObject(i) ?: return@mapNotNull null
                    // Ids are trimmed first, so an episode whose id is only whitespace is skipped.
                    val key = e.optString("id").trim()
                    if (key.isEmpty()) return@mapNotNull null
                    VaultEpisode(
                        id = key,
                        season = e.optInt("season"),
                        episode = e.optInt("episode"),
                        title = e.optString("title", ""),
                    )
                }
            } ?: emptyList()
            return TitleMeta(
                id = id,
                type = o.optString("type", "movie"),
                title = title,
                year = o.optString("year", ""),
                // Only http(s) poster URLs are kept.
                poster = o.optString("poster", "").let { p ->
                    p.ifEmpty { null }?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                },
                overview = o.optString("overview", ""),
                episodes = eps,
            )
        }
    }
}
