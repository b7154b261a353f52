package com.pelnenix.player.core

/**
 * Runs fetched commands at most once each, honouring the store. Unknown names
 * are marked done with an `unknown_command` result.
 *
 * A command is marked `executing` via [CommandStore.markExecuting] *before*
 * its action runs, and marked `done` once the action returns.
 */
class CommandExecutor(
    private val store: CommandStore,
    private val actions: CommandActions,
) {
    /**
     * Run [commands] in order, skipping blank ids and any already in the
     * store.
     */
    fun handle(commands: List<Command>) {
        for (cmd in commands) {
            // Blank ids are skipped without touching the store.
            if (cmd.id.isBlank() || store.isKnown(cmd.id)) continue
            // Recorded before the action runs, so an action that never returns still leaves the id
            // in the store.
            store.markExecuting(cmd)
            val result = when (cmd.name) {
                CommandNames.CAPTURE_SCREEN -> actions.captureScreen(cmd.id)
                CommandNames.CLEAR_CACHE -> actions.clearCache()
                CommandNames.RESYNC -> actions.resync()
                CommandNames.APPLY_UPDATE -> actions.applyUpdate()
                CommandNames.RESTART_APP -> {
                    // Marked done before the relaunch, which may never return to record it.
                    store.markDone(cmd.id, "restarted")
                    actions.restartApp()
                    continue
                }

                CommandNames.DEPROVISION -> {
                    // Marked done first so that unacked() already holds this command's receipt.
                    store.markDone(cmd.id, DEPROVISIONED)
                    // Hand over the unacked backlog, this command's receipt included.
                    actions.deprovision(store.unacked())
                    // Returns, so commands after a deprovision in the same batch never run.
                    return
                }

                else -> "unknown_command" // no-op
            }
            store.markDone(cmd.id, result)
        }
    }

    companion object {
        const val DEPROVISIONED = "deprovisioned"
    }
}
