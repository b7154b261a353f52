package com.pelnenix.player.core

/** One leaf group: league id, display header, sorted games, fold state. */
data class SportsGroup(
    val leagueId: String,
    val header: String,
    val games: List<GameRow>,
    val collapsed: Boolean,
) {
    /**
     * False when folded, and also when there are no games, even if not folded.
     */
    val showsRows: Boolean
        get() = !collapsed && games.isNotEmpty()
}
