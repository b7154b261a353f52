package com.pelnenix.player.core

/** Where playback resumes after a recovery attempt. */
enum class RecoveryTarget {
    /** Jump to the live edge. */
    LIVE_EDGE,
    /** Keep the current playback position. */
    PRESERVE_POSITION,
}
