package com.pelnenix.player.core

import java.util.Locale
import org.json.JSONObject

// Title search hit: {id,type,title,year,poster}. Returns null if id or title is missing/blank or
// type is not movie/series; `year` defaults "" and `poster` is an http(s) URL or null.
data class TitleHit(
    val id: String,
    val type: String,        // "movie" | "series"
    val title: String,
    val year: String = "",
    val poster: String? = null, // optional absolute http(s) URL
) {
    companion object {
        fun fromJson(o: JSONObject): TitleHit? {
            val id = o.optString("id").trim()
            val title = o.optString("title").trim()
            if (id.isEmpty() || title.isEmpty()) return null
            // Locale.US keeps the lowercasing independent of the device locale, so "MOVIE" and
            // "Series" both match.
            val type = o.optString("type", "").trim().lowercase(Locale.US)
            if (type != "movie" && type != "series") return null
            // Null for "" / missing / non-http(s) values.
            val poster = o.optString("poster", "")
                .takeIf { it.startsWith("https://") || it.startsWith("http://") }
            return TitleHit(id, type, title, o.optString("year", ""), poster)
        }

        fun list(o: JSONObject): List<TitleHit> {
            // A missing or non-array "hits" yields an empty list.
            val arr = o.optJSONArray("hits") ?: return emptyList()
            val out = mutableListOf<TitleHit>()
            // Non-object entries and rejected hits are skipped rather than failing the whole list,
            // and order is kept.
            for (i in 0 until arr.length()) fromJson(arr.optJSONObject(i) ?: continue)?.let(out::add)
            return out
        }
    }
}
