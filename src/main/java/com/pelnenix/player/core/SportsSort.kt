/*
 * Sorts a league's games with one comparator that checks rank first and falls back to
 * compareInBand. The in-band time rule depends on the rank both games share, and id always settles
 * any remaining tie.
 */
package com.pelnenix.player.core

// League order: by rank band, then by time within the band, then by id.
object SportsSort {

    fun league(games: List<GameRow>): List<GameRow> =
        games.sortedWith { a, b ->
            if (a.rank != b.rank) a.rank - b.rank else compareInBand(a, b)
        }

    /**
     * Called only when both ranks are equal, so a.rank stands for both games. Ranks other than 0,
     * 1 or 2 skip the time checks and go straight to id.
     */
    private fun compareInBand(a: GameRow, b: GameRow): Int {
        val sa = a.startEpochMs
        val sb = b.startEpochMs
        when (a.rank) {
            0, 1 -> {
                val cmp = compareNullableAsc(sa, sb)
                if (cmp != 0) return cmp
            }
            2 -> {
                val ea = a.endEpochMs
                val eb = b.endEpochMs
                when {
                    // Rank 2 puts the latest end time first, e.g. ends of 500 and 300 give 500
                    // first. Equal end times go to id without looking at start time.
                    ea != null && eb != null -> if (eb != ea) return eb.compareTo(ea)
                    ea != null -> return -1
                    eb != null -> return 1
                    else -> {
                        // Start time is used only when neither game has an end time. Here the
                        // later start comes first, and a missing start sorts last.
                        val cmp = compareNullableDesc(sa, sb)
                        if (cmp != 0) return cmp
                    }
                }
            }
        }
        return a.id.compareTo(b.id)
    }

    private fun compareNullableAsc(a: Long?, b: Long?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> a.compareTo(b)
    }

    private fun compareNullableDesc(a: Long?, b: Long?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> b.compareTo(a)
    }
}
