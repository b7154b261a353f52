package com.pelnenix.player.core

/** The guide's category tabs: All, then one per channel group in lineup order. */
object Categories {
    fun of(home: HomeAnswer?, lineup: List<Channel>): List<Category> {
        val all = Category("all", "All", lineup.map { it.id })
        // A group is titled by the home answer's rail row of the same id, else by its id.
        val groups = lineup.mapNotNull { it.group?.takeIf { g -> g.isNotBlank() } }.distinct().map { g ->
            Category(g, home?.rail?.firstOrNull { it.id == g }?.title ?: g,
                lineup.filter { it.group == g }.map { it.id })
        }
        return listOf(all) + groups
    }
}
