package com.pelnenix.player.core

/** Player hold registration for a channel, with its sequence number,
 *  optional copy generation and the app's version. */
data class HoldRequest(
    val channelId: String,
    val holdSeq: Long,
    val copyGeneration: Long?,
    val appVersion: String,
    val versionCode: Int,
)
