package com.pelnenix.player.core

/** The Home face, keyed by its [word]. [of] resolves a word by exact match and returns
 *  null for a word this client does not know. */
enum class HomeView(val word: String) {
    SHELVES("shelves"),
    GRID("grid"), ;

    companion object {
        val DEFAULT = SHELVES
        /**
         * Matching is case-sensitive: "Grid" and null both return null.
         */
        fun of(word: String?) = entries.find { it.word == word }
    }
}
