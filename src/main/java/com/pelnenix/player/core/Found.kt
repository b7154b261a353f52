package com.pelnenix.player.core

/**
 * The content kinds search can surface, as one sealed hierarchy so every
 * renderer handles every kind at compile time.
 */
sealed class Found {
    /** A live channel with its logo and what is on now, if known. */
    data class ChannelHit(val channel: Channel, val logo: String?, val onNow: Program?) : Found()
    /** A program inside a channel's EPG. [airing] = broadcasting right now. */
    data class ProgramHit(val channel: Channel, val program: Program, val airing: Boolean) : Found()
    /** A vault item. */
    data class VaultHit(val item: VaultItem) : Found()
    /** A title hit. */
    data class TitleFound(val hit: TitleHit) : Found()
    /** A series collapsed to one card: [series] is the shared name, [items] its
     *  entries, [poster]/[year] shared by the group. */
    data class SeriesGroup(
        val series: String,
        val items: List<VaultItem>,
        val poster: String,
        val year: String,
    ) : Found()
}
