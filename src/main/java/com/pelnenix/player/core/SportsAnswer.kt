package com.pelnenix.player.core

import org.json.JSONObject

/**
 * Parse of the `sports` answer block. A game id that appears in
 * several leagues is kept only in the first; leagues left without
 * games are dropped.
 */
data class SportsAnswer(
    val updatedEpochMs: Long?,
    val leagues: List<LeagueRow>,
) {
    companion object {
        fun fromJson(answer: JSONObject?): SportsAnswer? {
            if (answer == null) return null
            // A missing leagues array still yields an answer with an empty list. Only a null
            // answer returns null.
            val leagues = answer.optJSONArray("leagues") ?: return SportsAnswer(
                answer.optLong("updated_epoch_ms").takeIf { answer.has("updated_epoch_ms") && it > 0L },
                emptyList(),
            )
            val insertedGameIds = mutableSetOf<String>()
            val out = ArrayList<LeagueRow>(leagues.length())
            for (i in 0 until leagues.length()) {
                val row = LeagueRow.fromJson(leagues.optJSONObject(i)) ?: continue
                // Set.add is false for an id already seen, so each game id survives once, in its
                // first league. Example: A has g1, g2 and B has g2, g3, so B keeps only g3.
                val preserved = row.games.filter { game -> insertedGameIds.add(game.id) }
                if (preserved.isNotEmpty()) out += row.copy(games = preserved)
            }
            // The timestamp is null when the key is absent or its value is zero or negative.
            return SportsAnswer(
                updatedEpochMs = answer.optLong("updated_epoch_ms").takeIf { answer.has("updated_epoch_ms") && it > 0L },
                leagues = out,
            )
        }
    }
}
