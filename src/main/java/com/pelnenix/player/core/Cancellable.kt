package com.pelnenix.player.core

/** Handle to a scheduled continuation; cancelling stops it from running. */
fun interface Cancellable {
    fun cancel()
}
