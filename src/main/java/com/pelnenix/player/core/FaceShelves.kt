/*
 * Builds the home screen's shelves in a fixed order: the office's continue shelf, recently watched
 * channels, favorites, each category, then recordings. Channel ids that are not in the lineup are
 * skipped, and any shelf left with no tiles is dropped at the end.
 */
package com.pelnenix.player.core

/** Builds the home screen shelves. */
object FaceShelves {
    const val RECENT_LIVE = "recent-live"

    /** Channel tile: the guide's current program title, else "On now". */
    fun channelTile(ch: Channel, guide: Guide?, nowMs: Long, badge: String? = null) = Tile(
        id = ch.id, title = ch.name, subtitle = guide?.row(ch.id)?.programAt(nowMs)?.title ?: "On now",
        thumb = guide?.row(ch.id)?.logo, badge = badge, press = Press.Live(ch.id),
    )

    fun home(
        office: HomeAnswer?, lineup: List<Channel>, history: List<String>,
        favorites: List<String>, guide: Guide?, recordings: List<RecordingRow>?,
        nowMs: Long,
    ): List<Shelf> {
        // Lookup by id lets history, favorites and categories drop ids missing from the lineup
        // through mapNotNull, keeping their own order.
        val byId = lineup.associateBy { it.id }
        val out = mutableListOf<Shelf>()
        // Only a "continue" shelf with no section is used, and it is retitled.
        office?.shelves?.find { it.id == "continue" && it.section == null }
            ?.let { out.add(it.copy(title = "Continue Watching")) }
        history.mapNotNull(byId::get).takeIf { it.isNotEmpty() }
            ?.let { cap -> out.add(Shelf(RECENT_LIVE, "Recently watched live TV", cap.map { channelTile(it, guide, nowMs) }, "logos")) }
        favorites.mapNotNull(byId::get).takeIf { it.isNotEmpty() }
            ?.let { favs -> out.add(Shelf("favorites", "Favorites", favs.map { channelTile(it, guide, nowMs) }, "logos")) }
        for (cat in Categories.of(office, lineup)) {
            // The "all" category never becomes a shelf.
            if (cat.id == "all") continue
            out.add(Shelf(cat.id, cat.title, cat.channelIds.mapNotNull(byId::get).map { channelTile(it, guide, nowMs) }, "logos"))
        }
        (recordings ?: emptyList()).take(20).takeIf { it.isNotEmpty() }?.let { recs ->
            out.add(Shelf("recordings", "Recordings", recs.map { r ->
                // REC marks a recording in progress.
                Tile(r.id, r.name, r.words,
                     badge = if (r.state == "recording") "REC" else null,
                     press = if (r.playable) Press.Recording(r.id) else null)
            }, "recordings"))
        }
        // This also removes a category whose ids all missed the lineup, and an office continue
        // shelf that came with no tiles.
        return out.filter { it.tiles.isNotEmpty() }
    }
}
