package com.pelnenix.player.core

import org.json.JSONObject

/**
 * A provider-advertised league. Both id and title are trimmed at parse time;
 * a row missing either is dropped.
 */
data class LeagueRow(val id: String, val title: String, val games: List<GameRow>) {
    companion object {
        fun fromJson(o: JSONObject?): LeagueRow? {
            o ?: return null
            val id = o.optString("id", "").trim()
            val title = o.optString("title", "").trim()
            if (id.isEmpty() || title.isEmpty()) return null
            // A missing "games" array still yields the league, with an empty game list, rather
            // than dropping it.
            val arr = o.optJSONArray("games") ?: return LeagueRow(id, title, emptyList())
            val games = ArrayList<GameRow>()
            for (i in 0 until arr.length()) {
                // Games that fail to parse are skipped, so the list can be shorter than the array.
                GameRow.fromJson(arr.optJSONObject(i))?.let(games::add)
            }
            return LeagueRow(id, title, games)
        }
    }
}
