package com.pelnenix.player.core

/** The home category rail: the fixed function entries, then one row per door
 *  rail entry whose section carries shelves, in the door's rail order, then
 *  Sports, Videos and Games when available, Recordings and Settings. */
object Rail {
    const val HOME = "home"
    const val FAVORITES = "favorites"
    const val LIVE = "live"
    const val GUIDE = "guide"
    const val VIDEOS = "videos"
    const val RECORDINGS = "recordings"
    const val SETTINGS = "settings"
    const val GAMES = "games"
    const val VAULT = "vault"
    /** Rail ids the door cannot claim as a section row. */
    private val FUNCTION = setOf(HOME, FAVORITES, LIVE, GUIDE, VIDEOS, RECORDINGS, SETTINGS, GAMES, "search", "detail")

    /** Shelves of kind videos that carry tiles. */
    fun videoShelves(home: HomeAnswer?): List<Shelf> =
        home?.shelves.orEmpty().filter { it.kind == "videos" && it.tiles.isNotEmpty() }

    /** Every non-video shelf with tiles in one rail section, in door order. */
    fun sectionShelves(home: HomeAnswer?, section: String): List<Shelf> =
        home?.shelves.orEmpty().filter { it.section == section && it.tiles.isNotEmpty() && it.kind != "videos" }

    /**
     * With no home answer the rail is Home, Favorites, Live TV, Guide, Recordings, Settings.
     */
    fun build(home: HomeAnswer?): List<RailItem> {
        val out = mutableListOf(
            RailItem(HOME, "Home", HOME),
            RailItem(FAVORITES, "Favorites", FAVORITES),
            RailItem(LIVE, "Live TV", LIVE),
            RailItem(GUIDE, "Guide", GUIDE),
        )
        // The door's sections, in rail order, first occurrence of each id.
        val doorRail = home?.rail.orEmpty().distinctBy { it.id }
        for (entry in doorRail) {
            // A fixed id would duplicate a function row, and sports gets its own row below. VAULT
            // is not in FUNCTION, so a door section named vault can take a row.
            if (entry.id in FUNCTION || entry.id == "sports") continue
            // A section whose only shelves are empty or of kind videos gets no row.
            if (sectionShelves(home, entry.id).isEmpty()) continue
            out += RailItem(entry.id, entry.title, entry.icon, badge = entry.badge)
        }
        // Sports appears when some league carries games, badged with the live count.
        home?.sports?.takeIf { a -> a.leagues.any { it.games.isNotEmpty() } }?.let { a ->
            val live = SportsWords.totalLive(a.leagues)
            // The badge stays empty while nothing is live.
            out += RailItem("sports", "Sports", "sports", badge = if (live > 0) "$live live" else "")
        }
        if (videoShelves(home).isNotEmpty()) out += RailItem(VIDEOS, "Videos", VIDEOS)
        // The door supplies the Games label and its visibility.
        home?.games?.takeIf { it.visible }?.let { out += RailItem(GAMES, it.label, GAMES) }
        // Recordings is always present; Settings stays last, pinned to the bottom.
        out += RailItem(RECORDINGS, "Recordings", RECORDINGS)
        out += RailItem(SETTINGS, "Settings", SETTINGS, true)
        return out
    }
}
