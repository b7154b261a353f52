/*
 * Holds ordered groups and per-channel membership; forChannel gives null for unlisted channels.
 */
package com.pelnenix.player.core

/** 一次解析得到的完整分区视图。 */
data class GuideMembership(
    val groups: List<GuideGroup>,
    val byChannel: Map<String, ChannelMembership>,
) {
    fun forChannel(channelId: String): ChannelMembership? = byChannel[channelId]
}
