package com.pelnenix.player.core

interface Engine {
    fun open(url: String)
    fun play()
    fun pause()
    fun release()
    /**
     * Lets a holder check whether release() has already happened.
     */
    val isReleased: Boolean
    fun diagnosticSnapshot(): Diagnostics?
    /** Reopens the given stream at its live edge. */
    fun reopenAtLiveEdge(url: String)
}
