package com.pelnenix.player.core

/**
 * The tab shows iff at least one game exists — rows, not
 * headers, so an all-empty answer stays invisible (never an
 * empty/placeholder tab). Absent sports is indistinguishable
 * from absent games: one condition, decided against the whole
 * leaf set.
 */
object SportsGuideTab {
    fun present(sports: SportsAnswer?, tabEnabled: Boolean): Boolean {
        // A disabled tab hides even when games exist.
        if (!tabEnabled || sports == null) return false
        // Leagues with zero games do not count towards showing the tab.
        return sports.leagues.any { it.games.isNotEmpty() }
    }
}
