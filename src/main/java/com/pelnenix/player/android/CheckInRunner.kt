package com.pelnenix.player.android

import android.os.SystemClock
import com.pelnenix.player.BuildConfig
import com.pelnenix.player.core.CheckInPlan

/**
 * Lives on the app, not the activity, and drives the periodic check-in on the background handler
 * while the app is in the foreground.
 */
class CheckInRunner(private val app: TvApp) {
    private var plan: CheckInPlan? = null
    private var foreground = false

    private val tick = Runnable { runOnce() }

    /**
     * Runner state is only read and written on the background handler, which is why every entry
     * point posts there.
     */
    fun foreground() = app.bg.post {
        foreground = true
        val provisioning = app.store.load() ?: return@post
        // An existing plan survives a background/foreground cycle so its timing isn't restarted.
        if (plan == null) {
            plan = CheckInPlan(provisioning.deviceId, SystemClock.elapsedRealtime(),
                app.commands.unacked().isNotEmpty())
        }
        schedule()
    }

    fun background() = app.bg.post {
        foreground = false
        app.bg.removeCallbacks(tick)
    }

    fun reset() = app.bg.post { plan = null; app.bg.removeCallbacks(tick) }

    /** Activation just landed — report in now. */
    fun afterActivation() = app.bg.post {
        val p = app.store.load() ?: return@post
        plan = CheckInPlan(p.deviceId, SystemClock.elapsedRealtime(), true)
        schedule()
    }

    private fun schedule() {
        // Removing first keeps at most one tick pending.
        app.bg.removeCallbacks(tick)
        val current = plan ?: return
        if (!foreground) return
        app.bg.postDelayed(tick, current.delayFrom(SystemClock.elapsedRealtime()))
    }

    private fun runOnce() {
        val current = plan ?: return
        val provisioning = app.store.load() ?: return
        val tried = app.commands.unacked()

        val answer = app.office.checkIn(
            provisioning, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
            tried, app.commands.lastExecutedId(),
        )
        // Recorded even when the answer is null, so a failed contact still counts as an attempt.
        current.attempted(SystemClock.elapsedRealtime())
        if (answer != null) {
            // Only the commands sent in this call are acked, not any recorded since.
            app.commands.markAcked(tried.map { it.id })
            app.executor.handle(answer.commands)
            // A command may have cleared the provisioning; then the plan is dropped, nothing is
            // rescheduled and reports are skipped.
            if (app.store.load() == null) { plan = null; return }
            if (answer.provisioningChanged) app.resync()
            if (answer.updateAvailable && !app.watching) app.updateCheck()
            // A held backlog must keep draining rather than wait for the next scheduled check-in.
            if (answer.commands.isNotEmpty() && app.commands.unacked().isNotEmpty()) {
                current.dueNow(SystemClock.elapsedRealtime())
            }
        }

        // Reports piggyback on a contact that happened anyway.
        if (app.incidentSlot.hasPending()) app.incidentSlot.trySend {
            app.office.postReport(provisioning, "incident", it)
        }
        if (app.crashSlot.hasPending()) app.crashSlot.trySend {
            app.office.postReport(provisioning, "crash", it)
        }
        schedule()
    }
}
