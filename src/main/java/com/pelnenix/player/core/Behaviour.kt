package com.pelnenix.player.core

/** Fixed playback behaviour. */
object Behaviour {
    /** Backoff before each recovery reopen of an episode; the last entry repeats. */
    val RECOVERY_BACKOFF_MS = listOf(2_000L, 4_000L, 8_000L, 15_000L, 30_000L)
}
