package com.pelnenix.player.android

import com.pelnenix.player.core.Channel

/** A reservation prepared by the first Record press, awaiting the second. */
data class PendingRecord(val ch: Channel, val title: String, val startMs: Long, val endMs: Long)
