package com.pelnenix.player.android

import com.pelnenix.player.core.VaultEpisode

/** Orders vault episodes by episode number. */
class EpisodeComparator : Comparator<VaultEpisode> {
    override fun compare(a: VaultEpisode, b: VaultEpisode): Int =
        compareValues(a.episode, b.episode)
}
