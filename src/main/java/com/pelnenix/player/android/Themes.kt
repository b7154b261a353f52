/*
 * Stores the chosen theme pack as JSON in a Rows entry and reads it back. A second entry remembers
 * the last office-pushed theme so that it applies once.
 */
package com.pelnenix.player.android

import com.pelnenix.player.core.HomeAnswer
import com.pelnenix.player.core.Rows
import com.pelnenix.player.core.ThemePack
import org.json.JSONObject

/** Current theme, kept as JSON in the rows under [ROW]; falls back to the default theme. */
object Themes {
    const val ROW = "theme_row"
    const val OFFICE_SEEN = "theme_office_seen"

    fun current(rows: Rows): ThemePack {
        // Stored JSON that cannot be parsed falls back to DEFAULT instead of failing.
        rows.get(ROW)?.let { raw ->
            runCatching { ThemePack.fromJson(JSONObject(raw)) }.getOrNull()?.let { return it }
        }
        return ThemePack.DEFAULT
    }

    /**
     * A null pack leaves the stored theme unchanged.
     */
    fun adopt(rows: Rows, pack: ThemePack?) {
        pack?.let { rows.put(ROW, it.toJson().toString()) }
    }

    /** Adopts an office-pushed theme only the first time that exact theme is seen,
     *  so a later switch back is kept. Returns true if it was adopted. */
    fun fromOffice(rows: Rows, pack: ThemePack?): Boolean {
        if (pack == null) return false
        val raw = pack.toJson().toString()
        // Themes are compared as serialized JSON, so any changed field counts as a new office
        // theme.
        if (rows.get(OFFICE_SEEN) == raw) return false
        rows.put(OFFICE_SEEN, raw)
        // The theme is marked seen even when it is already current, which reports no adoption.
        if (rows.get(ROW) == raw) return false
        adopt(rows, pack)
        return true
    }

    /**
     * The order is default, home theme, home list, then current. distinctBy keeps the first entry
     * per id, so current is listed only when no earlier entry shares its id.
     */
    fun offered(home: HomeAnswer?, current: ThemePack): List<ThemePack> =
        (listOf(ThemePack.DEFAULT) + listOfNotNull(home?.theme) +
            (home?.themes ?: emptyList()) + listOf(current))
            .distinctBy { it.id }
}
