package com.pelnenix.player.core

/**
 * Leaf data for the sports pane. Groups render in answer order,
 * headers from the leaf's own fields, rows via SportsSort, folds
 * kept per league id.
 */
object SportsLayout {
    const val ABSENT_GAMES = "No games available."
    const val EMPTY_GAMES = "No games today."

    /**
     * Groups for the whole leaf set. Skips zero-game leagues
     * (no dead affordance). Fold state from [fold] if provided.
     */
    fun groups(
        sports: SportsAnswer?,
        fold: SportsFold?,
    ): List<SportsGroup> {
        val leagues = sports?.leagues ?: emptyList()
        // Zero-game leagues are dropped so no header appears without rows.
        return leagues.filter { it.games.isNotEmpty() }.map { league ->
            val collapsed = fold?.isCollapsed(league.id) ?: false
            SportsGroup(
                leagueId = league.id,
                header = SportsWords.header(league.title, league.games),
                games = SportsSort.league(league.games),
                collapsed = collapsed,
            )
        }
    }

    /** Pane title: `Sports · N games`, or `Sports` when there are none. */
    fun paneTitle(sports: SportsAnswer?): String {
        val n = SportsWords.total(sports?.leagues ?: emptyList())
        // Only exactly one is singular: "Sports · 1 game", "Sports · 3 games".
        val g = if (n == 1) "game" else "games"
        return if (n > 0) "Sports · $n $g" else "Sports"
    }

    /** Null when there are rows to show; otherwise the line for a missing or empty answer. */
    fun emptyLine(sports: SportsAnswer?): String? = when {
        // The null check comes first, so a missing answer reads differently from one with no
        // games.
        sports == null -> ABSENT_GAMES
        sports.leagues.any { it.games.isNotEmpty() } -> null
        else -> EMPTY_GAMES
    }
}
