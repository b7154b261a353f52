package com.pelnenix.player.core

/** Seam for reporting a playback incident on a channel. */
interface IncidentReporter {
    fun report(
        channel: Channel,
        name: ErrorName,
        liveInstanceCount: Int,
        releaseConfirmed: Boolean,
        msSinceTune: Long,
    )
}
