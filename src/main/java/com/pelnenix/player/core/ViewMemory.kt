package com.pelnenix.player.core

/**
 * The household's remembered home view, on this device.
 *
 * Keyed per household as "home_view:<household>", so one household's view is
 * not carried into another. Falls back to the default view.
 */
class ViewMemory(private val rows: Rows, private val householdId: String) {

    /**
     * Household "h1" uses key "home_view:h1".
     */
    private val key get() = "home_view:$householdId"

    /** The saved view, or the default when nothing usable is stored. */
    fun load(): HomeView = HomeView.of(rows.get(key)) ?: HomeView.DEFAULT

    fun save(v: HomeView) {
        // Only the word is stored, so load rebuilds the view through HomeView.of and defaults if
        // it names none.
        rows.put(key, v.word)
    }

    /**
     * Adopt a view word from the service. A word that names no view is ignored
     * rather than defaulted, so it does not wipe the saved view.
     */
    fun adoptOffice(word: String?) {
        HomeView.of(word)?.let(::save)
    }
}
