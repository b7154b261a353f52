package com.pelnenix.player.core

class SportsFold(
    private val rows: Rows,
    /** Household id; fold state is stored per household. */
    private val householdId: String,
) {
    private fun key(leagueId: String): String = "sports_fold:$householdId:$leagueId"

    fun isCollapsed(leagueId: String): Boolean = rows.get(key(leagueId)) == "1"

    fun set(leagueId: String, collapsed: Boolean) {
        // Expanding stores null rather than "0"; only "1" reads as collapsed.
        rows.put(key(leagueId), if (collapsed) "1" else null)
    }

    /** Toggle and return resulting collapsed state. */
    fun toggle(leagueId: String): Boolean {
        // An unset key reads as expanded, so the first toggle collapses.
        val next = !isCollapsed(leagueId)
        set(leagueId, next)
        return next
    }
}
