/*
 * Drives the app's background work against the Office stub: check-ins that carry queued commands,
 * their acks, deferred resync, screen capture, restart, deprovision, crash reports, installer
 * status and staged updates. Each test builds its state through the HostTest helpers and queues
 * commands on Office. It then starts a check-in with app.checkIn.afterActivation() and pumps both
 * the main looper and the background thread with settle before reading what Office recorded. A
 * test that calls app.onCreate() again uses it as the next process start, so anything asserted
 * after that call must have been persisted and not only held in memory.
 */
package com.pelnenix.player.android

import android.app.Activity
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Office

class BackgroundTest : HostTest() {
    /** A provisioned TV in the foreground, on its home screen. */
    private fun foreground(): Activity {
        // The device is saved before the activity is built, so the home screen starts with stored
        // provisioning. The settle that follows lets its first background loads reach the main
        // thread.
        provision()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }
    }

    /** Runs the commands through a check-in now, then the check-in that acks them. */
    private fun run(vararg commands: Pair<String, String>): Map<String, String> {
        // Every command is queued before the single check-in, so one office response carries all
        // of them. settle(8) gives the extra rounds that the follow-up check-in needs to deliver
        // the acks.
        commands.forEach { (id, name) -> Office.queue(id, name) }
        app.checkIn.afterActivation()
        settle(8)
        // associate keeps the last result for each id, so two acks for one id would show as a
        // single entry.
        return Office.acks.associate { it.getString("id") to it.getString("result") }
    }

    @Test fun checksInAtThePlannedTimeWithAcksAndLastCommand() {
        foreground()
        Office.queue("c1", "clear_cache")
        // No check-in may happen within 470,000 ms of idle looper time. After a further 260,000 ms
        // (730,000 ms in all) there must be two: the planned one and the one that acks its
        // command.
        idleFor(470_000); settle()
        assertTrue(Office.checkIns.isEmpty())
        idleFor(260_000); settle(8)
        assertEquals(2, Office.checkIns.size)
        val second = Office.checkIns[1]
        assertEquals("c1", second.getString("last_command_id"))
        assertEquals("done", second.getJSONArray("acks").getJSONObject(0).getString("result"))
        // An empty unacked list means the local record of pending acks was cleared once the office
        // received them.
        assertTrue(app.commands.unacked().isEmpty())
    }

    @Test fun commandsRunOnceAndAreAcked() {
        foreground()
        val acks = run("a" to "clear_cache", "b" to "resync", "c" to "apply_update", "d" to "wave_hello")
        // Each command gets its own result. An unknown name is still acked, as unknown_command,
        // and apply_update reports no_update together with the reason it refused.
        assertEquals(mapOf("a" to "done", "b" to "applied", "c" to "no_update:not_fleet_signed", "d" to "unknown_command"), acks)
        Office.acks.clear()
        // Clearing the acks and re-running onCreate stands for a new process start. Queuing id a
        // again must yield no ack, so the record of handled ids has to outlive the restart.
        app.onCreate()
        assertTrue(run("a" to "clear_cache").isEmpty())
    }

    @Test fun resyncWhileWatchingWaitsForTheNextStart() {
        foreground()
        val before = app.store.load()
        // While watching is set, resync defers instead of applying. The household name is changed
        // at the office only after that, so the new name can arrive only through the resync done
        // at the next onCreate.
        app.watching = true
        assertEquals("deferred_to_next_launch", run("r" to "resync")["r"])
        Office.household.put("name", "The Parker Family")
        app.watching = false
        app.onCreate()
        settle()
        assertEquals("The Parker Family", app.store.load()!!.householdName)
        // The deferred resync refreshes household data but must keep the same device credential.
        assertEquals(before!!.deviceCredential, app.store.load()!!.deviceCredential)
    }

    @Test fun captureScreenUploadsTheResumedWindow() {
        foreground()
        val result = run("s" to "capture_screen")["s"]!!
        // The result encodes the captured width x height, a quality number and the video state.
        // With nothing playing, the suffix is video_none.
        assertTrue(result, result.matches(Regex("uploaded:\\d+x\\d+:q\\d+:video_none")))
        // single() also checks that exactly one report was uploaded.
        val capture = Office.reports.single().getJSONObject("body").getJSONObject("capture")
        assertEquals("s", capture.getString("command_id"))
        assertTrue(capture.getString("jpeg_b64").isNotEmpty())
    }

    @Test fun captureScreenWithoutAWindowFails() {
        provision()
        // The activity is set up and then paused, so no resumed window exists when capture_screen
        // runs.
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause()
        assertEquals("failed:no_window", run("s" to "capture_screen")["s"])
    }

    @Test fun restartRelaunchesTheLastChannel() {
        foreground()
        Office.queue("x", "restart_app")
        app.checkIn.afterActivation()
        val exits = mutableListOf<Int>()
        // This SecurityManager turns System.exit into a SecurityException, which records the
        // status without ending the test JVM. checkPermission is overridden as empty so every
        // other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exits += status; throw SecurityException("exit") }
        })
        try {
            // Any settle round may hit the exit exception, so runCatching keeps the pumping going.
            // Twenty single rounds give the restart path time to ack, start the launcher and call
            // exit.
            repeat(20) { runCatching { settle(1) } }
        } finally {
            // Clearing the manager in finally means later tests in the same JVM run without it.
            System.setSecurityManager(null)
        }
        // Exactly one exit must have been requested, with status 0.
        assertEquals(listOf(0), exits)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.getBooleanExtra(TvApp.EXTRA_RESUME_LAST, false))
        assertEquals("restarted", Office.acks.single { it.getString("id") == "x" }.getString("result"))
    }

    @Test fun deprovisionSendsFinalAcksWipesAndShowsActivation() {
        foreground()
        // A first command is run and its acks cleared, so the check below sees only the
        // deprovision ack.
        run("a" to "clear_cache")
        Office.acks.clear()
        Office.queue("z", "deprovision")
        app.checkIn.afterActivation()
        settle(8)
        assertEquals("deprovisioned", Office.acks.single { it.getString("id") == "z" }.getString("result"))
        // readBack maps each identity item to whether it is still present. All values false means
        // everything was wiped; the map is printed if the check fails.
        assertTrue(app.identity.readBack().toString(), app.identity.readBack().values.none { it })
        assertEquals(ActivationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun crashReportIsSentAtTheNextStart() {
        // Calling the installed default handler directly simulates an uncaught crash without
        // killing the thread. The report must wait in crashSlot until the next onCreate sends it
        // and clears the slot.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(app.crashSlot.hasPending())
        app.onCreate()
        settle()
        val crash = Office.reports.single { it.getString("path") == "/v1/diagnostics/crash" }.getJSONObject("body")
        assertTrue(crash.getString("stack").contains("boom"))
        assertFalse(app.crashSlot.hasPending())
    }

    @Test fun installerStatusStartsTheConfirmation() {
        val confirm = android.content.Intent("android.content.pm.action.CONFIRM_INSTALL")
        val status = android.content.Intent(app, UpdateStatusActivity::class.java)
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(android.content.Intent.EXTRA_INTENT, confirm)
        // With STATUS_PENDING_USER_ACTION, the activity starts the confirm intent it received in
        // EXTRA_INTENT and then finishes itself.
        val a = Robolectric.buildActivity(UpdateStatusActivity::class.java, status).setup().get()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a).nextStartedActivity.action)
        assertTrue(a.isFinishing)
    }

    @Test fun stagedUpdateSurvivesARestartOnlyAboveTheRunningVersion() {
        // The staged file holds the apk path and the version code on separate lines. Version 140
        // is kept, while 133 resets stagedVersion to 0 and deletes the file, so the running
        // version code is below 140 and not below 133.
        val apk = java.io.File(app.filesDir, "vc140.apk").apply { writeText("apk") }
        val staged = java.io.File(app.filesDir, "staged-update.txt")
        staged.writeText("${apk.path}\n140\n")
        app.onCreate()
        assertEquals(140, app.stagedVersion)
        staged.writeText("${apk.path}\n133\n")
        app.onCreate()
        assertEquals(0, app.stagedVersion)
        assertFalse(staged.exists())
    }
}
