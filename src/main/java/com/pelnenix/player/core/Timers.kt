package com.pelnenix.player.core

// One-off delayed continuation scheduler.
fun interface Timers {
    /**
     * Call `block` once after [delayMs]. Returns a handle to cancel it.
     */
    fun after(delayMs: Long, block: () -> Unit): Cancellable
}
