package com.pelnenix.player.core

// Builds the row view and decides what a press on a game does.
object SportsRows {

    enum class PressArm { PLAY, NOTICE_ON_CHANNEL, NOTICE_SCORE_ONLY }

    /**
     * Which of the three arms a press takes. The channel is optional (the match can miss),
     * so its absence picks a notice arm instead of throwing.
     */
    fun arm(game: GameRow, channel: Channel?): PressArm = when {
        // A matched channel always plays, whatever the status; the live check only picks which
        // notice shows.
        channel != null -> PressArm.PLAY
        // Exact, case-sensitive match on "in"; any other status, such as "IN", gets the score-only
        // notice.
        game.status == "in" -> PressArm.NOTICE_ON_CHANNEL
        else -> PressArm.NOTICE_SCORE_ONLY
    }

    /** The notice a non-PLAY press shows; empty for PLAY. */
    fun notice(game: GameRow, channel: Channel?): String = when (arm(game, channel)) {
        PressArm.PLAY -> ""
        PressArm.NOTICE_ON_CHANNEL -> "This game isn't on a channel in your lineup."
        PressArm.NOTICE_SCORE_ONLY -> scoreOnlyNotice(game)
    }

    /**
     * Score and state of the game, e.g. "DEN 23 — PHI 94 — 1st at 8:42". A missing name
     * reads "?", a missing score reads "—"; a blank detail is left out.
     */
    fun scoreOnlyNotice(game: GameRow): String {
        val away = game.away?.name ?: "?"
        val home = game.home?.name ?: "?"
        // Falls back to statusLong only when statusDetail is blank, the same order the row center
        // uses.
        val detail = game.statusDetail.ifBlank { game.statusLong }
        val core = "$away ${SportsWords.score(game.away)} — $home ${SportsWords.score(game.home)}"
        return if (detail.isBlank()) core else "$core — $detail"
    }

    fun teamLine(team: GameTeam?): String {
        // Prefers the abbreviation, then the name, skipping blank ones; with neither it reads e.g.
        // "— 7".
        val name = team?.abbr?.takeIf { it.isNotBlank() } ?: team?.name?.takeIf { it.isNotBlank() }
        return "${name ?: "—"} ${SportsWords.score(team)}"
    }

    /** All the render facts for one row. The channel match is optional and never throws. */
    fun view(game: GameRow, lineup: List<Channel>, fold: SportsFold, leagueId: String): SportsRowView {
        val channel = SportsMapping.channelFor(game, lineup)
        // Trimmed so a whitespace-only network hides the line instead of showing "Network: ".
        val net = game.network.trim()
        return SportsRowView(
            game = game,
            awayLine = teamLine(game.away),
            homeLine = teamLine(game.home),
            center = SportsWords.center(game),
            networkLine = if (net.isNotEmpty()) "Network: $net" else "",
            liveChip = game.isLive,
            channel = channel,
            talkBack = game.contentDescription,
        )
    }
}
