package com.pelnenix.player.core

/** The house shelf order the pack's shelves are merged over:
 *  continue · live · favorites · recent · recordings. Videos sits outside it. */
object HomeOrder {
    const val CONTINUE = "continue"
    const val FAVORITES = "favorites"
    const val LIVE = "live"
    const val RECENT = "recent"
    const val RECORDINGS = "recordings"
    const val VIDEOS = "videos" // not part of HOUSE

    val HOUSE = listOf(CONTINUE, LIVE, FAVORITES, RECENT, RECORDINGS)

    /** Sorts [shelves] by [packOrder] (pack first), then [HOUSE]; shelves the order does
     *  not name keep their incoming order at the end. Empty shelves are cut before
     *  sorting. Duplicate ids keep their first occurrence. */
    fun order(shelves: List<Shelf>, packOrder: List<String>? = null): List<Shelf> {
        // Empty shelves go before dedup, so an empty first copy of an id cannot hide a later
        // filled one.
        val uniq = shelves.filter { it.tiles.isNotEmpty() }.distinctBy { it.id }
        val rank = (packOrder ?: emptyList()) + HOUSE
        val byId = uniq.associateBy { it.id }
        // The pack order may repeat a house id, so repeats are dropped here.
        val head = rank.mapNotNull { byId[it] }.distinct()
        // Unranked shelves keep incoming order; e.g. pack order [videos] yields videos, continue,
        // live, then the rest.
        return head + uniq.filter { it !in head }
    }
}
