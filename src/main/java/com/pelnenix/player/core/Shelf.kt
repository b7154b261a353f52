package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

// What the launcher draws. A shelf is a titled horizontal lane of tiles.
// A shelf with id `videos` defaults to kind `videos` instead of `tiles`.
data class Shelf(
    val id: String,
    val title: String,
    val tiles: List<Tile>,
    val kind: String = "tiles",
    // Section anchor for this shelf; kept only when it matches SECTION.
    val section: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject): Shelf? {
            // A missing or blank id rejects the whole shelf with null.
            val id = o.optString("id").ifBlank { return null }
            val arr = o.optJSONArray("tiles") ?: JSONArray()
            // Entries that are not objects, or that Tile.fromJson rejects, are skipped, so one bad
            // tile never sinks the shelf.
            val tiles = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Tile.fromJson(it) }
            }
            // The title falls back to the id. A section that does not match SECTION becomes null.
            return Shelf(
                id = id,
                title = o.optString("title", id),
                tiles = tiles,
                kind = o.optString("kind", if (id == "videos") "videos" else "tiles"),
                section = o.optString("section", "").takeIf { SECTION.matches(it) },
            )
        }
    }
}
