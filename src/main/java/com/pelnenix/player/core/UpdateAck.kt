package com.pelnenix.player.core

// UpdateAck - decides what a pending apply_update command gets acknowledged
// as, from the recorded state/result and the running version code. Pure.
object UpdateAck {

    const val HANDOFF = "installer_handoff"

    // The ack for a pending apply_update, or null when nothing may be
    // acknowledged. The doubt case is decided by the running version code.
    fun resolve(
        name: String,
        state: String,
        result: String,
        startedVc: Int,
        runningVc: Int,
    ): String? {
        if (name != CommandNames.APPLY_UPDATE) return null
        // With no recorded start version code there is nothing to compare, so nothing is acked.
        if (startedVc <= 0) return null
        // Only a command still executing, or one whose result starts with HANDOFF, is
        // acknowledged.
        if (state != "executing" && !result.startsWith(HANDOFF)) return null
        return if (runningVc > startedVc) {
            "updated:vc$startedVc->vc$runningVc"
        } else if (state == "executing") {
            // Still executing with no version rise means the outcome is unknown, so the ack waits.
            null
        } else {
            "not_applied:still_vc$runningVc"
        }
    }
}
