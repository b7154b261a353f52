package com.pelnenix.player.core

// Per-household sports-tab toggle. Only "off" reads as off; anything else, or no value,
// is the default, on.
class SportsTabPref(
    private val rows: Rows,
    private val householdId: String,
) {
    /**
     * A missing key or any value but exactly "off" reads as on.
     */
    fun load(): Boolean = rows.get(key()) != "off"
    fun save(on: Boolean) {
        rows.put(key(), if (on) "on" else "off")
    }
    /**
     * Keyed by household so each household keeps its own setting.
     */
    private fun key() = "sports_tab:$householdId"

    companion object {
        const val DEFAULT = true
    }
}
