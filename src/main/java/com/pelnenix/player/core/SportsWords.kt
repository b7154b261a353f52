/*
 * Turns game rows into display strings and counts. The header and both totals count isLive games,
 * while score and center read single fields with fallbacks.
 */
package com.pelnenix.player.core

// Header, score and center words for the sports rows.
object SportsWords {

    fun header(title: String, games: List<GameRow>): String {
        val live = games.count { it.isLive }
        val unit = if (games.size == 1) "game" else "games"
        return if (live > 0) {
            "$title \u00b7 ${games.size} $unit \u00b7 $live live"
        } else "$title \u00b7 ${games.size} $unit"
    }

    /**
     * An em dash appears for a missing team or any negative score, so a score of zero still prints
     * as 0.
     */
    fun score(team: GameTeam?): String =
        if (team == null || team.score < 0) "\u2014" else team.score.toString()

    fun center(game: GameRow): String = when {
        game.statusDetail.isNotBlank() -> game.statusDetail
        game.statusLong.isNotBlank() -> game.statusLong
        else -> ""
    }

    fun totalLive(leagues: List<LeagueRow>): Int = leagues.sumOf { l -> l.games.count { it.isLive } }
    fun total(leagues: List<LeagueRow>): Int = leagues.sumOf { it.games.size }
}
