package com.pelnenix.player.core

/**
 * Local erasure entrypoints.
 */
interface LocalIdentity {
    fun wipe()
    /**
     * The map keys and their meaning are set by each implementation.
     */
    fun readBack(): Map<String, Boolean>
}
