package com.pelnenix.player.core

/**
 * The String-returning actions give the result line that is stored with the command.
 */
interface CommandActions {
    /** Returns the result line to report. */
    fun captureScreen(commandId: String): String

    fun clearCache(): String

    fun resync(): String

    fun applyUpdate(): String

    /** Relaunch the app. */
    fun restartApp()

    /**
     * Leave service. [finalAcks] are this deprovision plus the unacked
     * backlog the executor captured first.
     */
    fun deprovision(finalAcks: List<Ack>)
}
