package com.pelnenix.player.core

/**
 * A channel; group, groupRank and groupSort default to null when the source has none.
 */
data class Channel(
    val id: String,
    val name: String,
    val network: String = "",
    /** Provisioned group for this channel, if any. */
    val group: String? = null,
    /** Order inside [group] when the source has one. */
    val groupRank: Int? = null,
    /** Fallback sort inside [group] when [groupRank] is absent. */
    val groupSort: String? = null,
)
