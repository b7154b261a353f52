package com.pelnenix.player.core

/**
 * Command identity across reboots and reconnects.
 */
interface CommandStore {
    /**
     * True once an id is in the store; the executor then skips it.
     */
    fun isKnown(id: String): Boolean

    /** Record [cmd] as executing before the action runs. */
    fun markExecuting(cmd: Command)

    fun markDone(
        id: String,
        result: String,
    )

    /** Outcome reports that no ack has carried yet. */
    fun unacked(): List<Ack>

    /**
     * Marks reports as carried by an ack, as opposed to unacked().
     */
    fun markAcked(ids: Collection<String>)

    /** Id of the last command executed. */
    fun lastExecutedId(): String?
}
