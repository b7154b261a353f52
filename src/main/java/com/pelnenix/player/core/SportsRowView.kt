package com.pelnenix.player.core

// Per-row render facts the adapter binds as-is.
data class SportsRowView(
    val game: GameRow,
    val awayLine: String,
    val homeLine: String,
    val center: String,
    val networkLine: String,
    val liveChip: Boolean,
    val channel: Channel?,
    val talkBack: String,
)
