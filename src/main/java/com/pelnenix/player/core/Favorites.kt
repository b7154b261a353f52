package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

/** Favorite channels per household: local marks kept over the office's list. */
class Favorites(private val rows: Rows, private val householdId: String) {
    /**
     * Both keys are scoped by household id, so households never share marks or taken sets.
     */
    private val key get() = "fav:$householdId"
    private val takenKey get() = "fav_taken:$householdId"

    /** Local marks, recorded as a boolean per channel id. */
    private fun marks(): Map<String, Boolean> = rows.get(key)?.let { raw ->
        runCatching { JSONObject(raw).let { j -> j.keys().asSequence().associateWith(j::getBoolean) } }.getOrNull()
    } ?: emptyMap()

    /**
     * Example: office [a, b, c] with marks {b: false, d: true} gives [a, c, d].
     */
    fun ids(office: List<String>): List<String> {
        val m = marks()
        // Office order leads, minus channels marked off; channels marked on
        // that the office doesn't list follow.
        return (office.filter { m[it] != false } + m.filterValues { it }.keys.filterNot(office::contains)).distinct()
    }

    fun isFavorite(channelId: String, office: List<String>) = channelId in ids(office)

    /** Flips the local mark. Returns the new state. */
    fun toggle(channelId: String, office: List<String>): Boolean {
        // The new state comes from the merged view, so toggling an office favorite that has no
        // local mark stores false.
        val now = !isFavorite(channelId, office)
        val j = JSONObject(rows.get(key) ?: "{}")
        j.put(channelId, now)
        rows.put(key, j.toString())
        // A fresh mark has not been taken by the office yet.
        setTaken(channelId, false)
        return now
    }

    // Channels whose marks the office has taken.
    private fun taken(): Set<String> = rows.get(takenKey)?.let {
        runCatching { JSONArray(it).let { a -> (0 until a.length()).map(a::getString).toSet() } }.getOrNull()
    } ?: emptySet()

    private fun setTaken(channelId: String, take: Boolean) {
        val next = if (take) taken() + channelId else taken() - channelId
        // An empty set deletes the row rather than storing "[]". Sorting makes the stored text
        // independent of set order.
        rows.put(takenKey, if (next.isEmpty()) null else JSONArray(next.sorted()).toString())
    }

    /** Records that the office has taken the local mark for this channel,
     *  when the mark matches [on]. */
    fun officeTook(channelId: String, on: Boolean) {
        // Only marked taken while the local mark still equals on, so a toggle made in the meantime
        // stays pending.
        if (marks()[channelId] == on) setTaken(channelId, true)
    }

    /** Local marks the office has not taken yet. */
    fun pending(): Map<String, Boolean> {
        val seen = taken(); val m = marks()
        return m.filterKeys { it !in seen }
    }

    /** Keeps only marks the office neither agrees with nor has taken, then
     *  clears the taken set. */
    fun reconcile(office: List<String>) {
        val m = marks()
        // With no marks, the taken set is left untouched.
        if (m.isEmpty()) return
        val seen = taken()
        // For example, d: true survives only while the office still omits d and hasn't taken it.
        val remaining = m.filter { (id, wanted) -> (id in office) != wanted && id !in seen }
        rows.put(key, if (remaining.isEmpty()) null else JSONObject(remaining).toString())
        rows.put(takenKey, null)
    }

    companion object {
        /** Channel ids of the office's favorites shelf, in its order. */
        fun officeIds(home: HomeAnswer?): List<String> =
            (home?.shelves ?: emptyList()).find { it.id == "favorites" }?.tiles.orEmpty()
                .mapNotNull { (it.press as? Press.Live)?.channelId }
    }
}
