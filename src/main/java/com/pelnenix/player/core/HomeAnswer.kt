package com.pelnenix.player.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The pack's home answer. `shelves` are the pack's own shelves.
 *
 *  `rail` is the optional top row. Empty means absent, not broken.
 *
 *  `themes` is the theme roster the office ships. Empty means absent. `streams` is the
 *  household's stream allowance (null unless positive), `trialEndsMs` the trial's end in
 *  epoch-ms, and `trialWarn` the pack's own nag flag. */
data class HomeAnswer(
    val shelves: List<Shelf>,
    val theme: ThemePack?,
    val view: String?,
    val rail: List<RailRow> = emptyList(),
    val themes: List<ThemePack> = emptyList(),
    val streams: Int? = null,
    val trialEndsMs: Long? = null,
    val trialWarn: Boolean = false,
    val games: GamesConfig = GamesConfig(enabled = false, url = null, label = GamesConfig.DEFAULT_LABEL),
    val sports: SportsAnswer? = null,
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): HomeAnswer {
            // A missing array becomes an empty one, so absent shelves, rail or themes give empty
            // lists rather than an exception.
            val shelvesArr = o.optJSONArray("shelves") ?: JSONArray()
            val railArr = o.optJSONArray("rail") ?: JSONArray()
            val themesArr = o.optJSONArray("themes") ?: JSONArray()
            // Household is optional; without it, streams and trialEndsMs are null and trialWarn is
            // false.
            val hh = o.optJSONObject("household")
            // Shelf and rail entries that are not objects are dropped rather than failing the
            // whole answer.
            return HomeAnswer(
                shelves = (0 until shelvesArr.length()).mapNotNull { shelvesArr.optJSONObject(it)?.let { j -> Shelf.fromJson(j) } },
                theme = ThemePack.fromJson(o.optJSONObject("theme")),
                view = o.optString("view", "").ifBlank { null },
                rail = (0 until railArr.length()).mapNotNull { railArr.optJSONObject(it)?.let { j -> RailRow.fromJson(j) } },
                themes = (0 until themesArr.length()).mapNotNull { ThemePack.fromJson(themesArr.optJSONObject(it)) },
                streams = hh?.takeIf { it.has("streams") }?.optInt("streams")?.takeIf { it > 0 },
                // Epoch seconds win over the ISO-8601 form; a malformed ISO date yields null.
                trialEndsMs = hh?.let {
                    // The key's presence, not its value, picks the branch: a zero or negative
                    // epoch gives null without falling back to trial_ends.
                    if (it.has("trial_ends_epoch")) {
                        // Seconds scale to milliseconds, e.g. 60 becomes 60000.
                        it.optLong("trial_ends_epoch").takeIf { s -> s > 0L }?.times(1000)
                    } else {
                        it.optString("trial_ends", "").ifBlank { null }
                            ?.let { iso -> runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() }
                    }
                },
                trialWarn = hh?.optBoolean("trial_warn", false) ?: false,
                games = GamesConfig.fromFace(o),
                sports = SportsAnswer.fromJson(o.optJSONObject("sports")),
            )
        }
    }
}
