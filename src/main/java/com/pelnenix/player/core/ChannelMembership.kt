/*
 * Pairs a channel id with its optional group, rank and sort key.
 */
package com.pelnenix.player.core

data class ChannelMembership(
    val channelId: String,
    val group: String?,
    val rank: Int?,
    val sortKey: String?,
)
