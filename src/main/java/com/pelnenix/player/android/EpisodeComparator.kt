package com.pelnenix.player.android

import com.pelnenix.player.core.VaultEpisode

import kotlin.comparisons.compareValues

/** Orders vault episodes by episode number. */
class EpisodeComparator<T> : Comparator<T> {
    /**
     * Both items must be VaultEpisode, otherwise the cast throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as VaultEpisode).episode, (b as VaultEpisode).episode)
}
