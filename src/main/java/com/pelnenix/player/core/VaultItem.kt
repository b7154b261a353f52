package com.pelnenix.player.core

import org.json.JSONObject

/**
 * One Vault title, flattened: a movie, or an episode carrying its series,
 * season and episode number.
 */
data class VaultItem(
    val id: String,
    val title: String,
    val kind: String,
    val year: Int = 0,
    val series: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val poster: String? = null,
    val durationS: Int = 0,
) {
    /** The rail card for this title. */
    fun tile(): Tile {
        // Any kind other than "episode", including an unknown one, renders as a movie.
        val isMovie = kind != "episode"
        // Episode example: series "Show", season 2, episode 5, title "Pilot" gives title "Show"
        // and subtitle "S2 E5 · Pilot"; a blank series falls back to the title.
        return Tile(
            id = "vault-$id",
            title = if (isMovie) title else series.ifBlank { title },
            subtitle = if (isMovie) {
                // A missing or zero year leaves the movie subtitle empty.
                if (year > 0) year.toString() else ""
            } else {
                "S$season E$episode · $title"
            },
            kind = if (isMovie) "Movie" else "Episode",
            source = "Vault",
            poster = poster,
            press = Press.Vault(id = id),
        )
    }

    companion object {
        fun fromJson(o: JSONObject): VaultItem? {
            val id = o.optString("id").trim()
            val title = o.optString("title").trim()
            // Items without an id or title are rejected here and skipped by the caller.
            if (id.isEmpty() || title.isEmpty()) return null
            return VaultItem(
                id = id,
                title = title,
                kind = o.optString("kind", "movie"),
                year = o.optInt("year"),
                series = o.optString("series", ""),
                season = o.optInt("season"),
                episode = o.optInt("episode"),
                // only an http or https URL is kept as a poster; anything else is dropped.
                poster = o.optString("poster", "").takeIf {
                    it.startsWith("https://") || it.startsWith("http://")
                },
                durationS = o.optInt("duration_s"),
            )
        }
    }
}
