/*
 * Drives PlaybackActivity against the Office stub's playlist door and the activity's event hooks.
 * Tests open the activity with channel extras. They then either let the real player run, using run
 * to advance the main looper while the player's threads answer, or inject engine events directly
 * through a.events. The checks cover the screen state in a.rules, the paths the door was asked
 * for, the visible texts, and the incidents uploaded at the next check-in. Settings and the
 * last-channel preference are written before or during a test to change what playback does.
 */
package com.pelnenix.player.android

import android.content.Intent
import android.widget.TextView
import com.pelnenix.player.core.Channel
import com.pelnenix.player.core.ErrorName
import com.pelnenix.player.core.ReleaseReason
import com.pelnenix.player.core.Screen
import com.pelnenix.player.core.SettingsRegistry
import com.pelnenix.player.core.SettingsRows
import com.pelnenix.player.core.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Office

class PlaybackTest : HostTest() {
    /**
     * Expected as the credential segment of every playlist path the door sees.
     */
    private val cred = "sc-parkers-7f3a"

    private fun open(intent: Intent.() -> Unit): PlaybackActivity {
        // Provisions only when no device is saved yet, so a test that provisioned first, with its
        // own settings, keeps that device.
        if (app.store.load() == null) provision()
        val i = Intent(app, PlaybackActivity::class.java).apply(intent)
        return Robolectric.buildActivity(PlaybackActivity::class.java, i).setup().get()
    }

    private fun open(id: String, name: String = id) = open {
        putExtra(PlaybackActivity.EXTRA_CHANNEL_ID, id).putExtra(PlaybackActivity.EXTRA_CHANNEL_NAME, name)
    }

    /** Moves the main looper forward in small steps, giving the player's threads real time to answer. */
    private fun run(ms: Long, until: () -> Boolean = { false }) {
        var t = 0L
        // Each 100 ms looper step also sleeps 2 ms of wall time so the player's threads can run.
        // until is checked before every step, so the loop stops early once it holds and otherwise
        // after ms of looper time.
        while (t < ms && !until()) { idleFor(100); Thread.sleep(2); t += 100 }
    }

    /**
     * Uploaded reports whose path ends in incident, reduced to their bodies.
     */
    private fun incidents() = Office.reports.filter { it.getString("path").endsWith("incident") }.map { it.getJSONObject("body") }

    /**
     * Settles first so pending incidents are stored before the check-in that uploads them.
     */
    private fun checkIn() { settle(); app.checkIn.afterActivation(); settle(4) }

    @Test fun aChannelAsksTheDoorWithTheHouseholdCredential() {
        open("metro-news", "Metro News")
        run(3_000) { Office.doorRequests.isNotEmpty() }
        assertEquals("/pool/h/$cred/metro-news.m3u8", Office.doorRequests.first())
    }

    @Test fun aRecordingOpensItsRecPlaylist() {
        open("rec.rec-101", "Harbor Lights")
        run(3_000) { Office.doorRequests.isNotEmpty() }
        // A rec. id maps to the rec/ playlist path, without the prefix.
        assertEquals("/pool/h/$cred/rec/rec-101.m3u8", Office.doorRequests.first())
    }

    @Test fun aRefusedPlaylistRetriesThenTerminatesAndTryAgainTunes() {
        val a = open("closed-channel", "Closed")
        var retried = false
        // The lambda records whether Retrying appeared at any step and stops at Terminated, within
        // 200,000 ms of looper time.
        run(200_000) { retried = retried || a.rules.screen is Screen.Retrying; a.rules.screen is Screen.Terminated }
        assertTrue(retried)
        assertEquals(Screen.Terminated(a.rules.channel!!, ErrorName.CHANNEL_UNAVAILABLE), a.rules.screen)
        assertTrue(texts(a).containsAll(listOf(ErrorName.CHANNEL_UNAVAILABLE.plain, "Try again")))
        // Counting requests first lets the wait below detect the request made by the new tune.
        val asked = Office.doorRequests.size
        press(a, "Try again")
        assertTrue(a.rules.screen is Screen.Tuning)
        run(3_000) { Office.doorRequests.size > asked }
        assertEquals("/pool/h/$cred/closed-channel.m3u8", Office.doorRequests.last())
    }

    @Test fun notAllowedTerminatesAtOnceAndItsIncidentGoesAtCheckIn() {
        val a = open("metro-news", "Metro News")
        // Injects a 403-style error directly. NOT_ALLOWED ends playback at once, with no Retrying
        // step.
        a.events.error(ErrorName.NOT_ALLOWED, "ERROR_CODE_IO_BAD_HTTP_STATUS http=403", 1)
        assertTrue(a.rules.screen is Screen.Terminated)
        assertTrue(ErrorName.NOT_ALLOWED.plain in texts(a))
        checkIn()
        // The incident is expected only after the check-in, and exactly once.
        val incident = incidents().single()
        assertEquals("NOT_ALLOWED", incident.getString("error"))
        assertEquals("AUTH", incident.getJSONObject("state").getString("error_class"))
        assertEquals("NONE", incident.getJSONObject("state").getString("action"))
        assertEquals("STREAM_CLEAN", incident.getJSONObject("state").getString("verdict"))
    }

    @Test fun theErrorLineShowsWholeAboveTryAgain() {
        val a = open("metro-news", "Metro News")
        a.events.error(ErrorName.NOT_ALLOWED, "ERROR_CODE_IO_BAD_HTTP_STATUS http=403", 1)
        // One looper step lets the layout pass run, so the widths and the text layout exist.
        idleFor(100)
        val line = find(a.window.decorView, ErrorName.NOT_ALLOWED.plain) as TextView
        assertTrue(line.width > find(a.window.decorView, "Try again")!!.width)
        // No ellipsis on the last line means the message is shown whole.
        assertEquals(0, line.layout.getEllipsisCount(line.layout.lineCount - 1))
    }

    @Test fun anEndedEpisodePlaysTheNextOnlyWithAutoPlayAndTheOfficeAllowing() {
        val p = provision()
        // Reads the vault catalogue through TvData before playback opens.
        TvData.Reads(app, p).vault()
        val a = open("vault.e1", "Pilot")
        a.events.ended()
        settle()
        assertTrue(a.rules.screen is Screen.Ended)
        // With auto-play off, an ended episode shows Ended and no play request goes out.
        assertTrue(Office.requests.none { it.endsWith("/v1/vault/play/e2") })
        SettingsRows(PrefRows(app), p.householdId).put(SettingsRegistry.ID_AUTO_PLAY_NEXT, Value.bool(true))
        a.events.ended()
        settle()
        assertTrue(a.rules.screen is Screen.Ended)
        // With auto-play on but no entitlement, the office's refusal is shown and the screen stays
        // Ended.
        assertTrue("The Vault isn't part of your household's plan yet." in texts(a))
        Office.vaultEntitled = true
        a.events.ended()
        settle()
        // Once entitled, the next episode is tuned. Ending that one afterwards leaves the screen
        // at Ended.
        assertEquals(Channel("vault.e2", "Second Light"), a.rules.channel)
        assertTrue(a.rules.screen is Screen.Tuning)
        a.events.ended()
        settle()
        assertTrue(a.rules.screen is Screen.Ended)
    }

    @Test fun theReportButtonFilesAViewerReport() {
        val a = open("metro-news", "Metro News")
        press(a, "Report a problem")
        checkIn()
        val incident = incidents().single()
        assertEquals("USER_REPORTED", incident.getString("error"))
        assertEquals("metro-news", incident.getJSONObject("state").getString("channel_id"))
    }

    @Test fun engineEventsPlayPauseResumeAndReleaseAfterALongPause() {
        val a = open("metro-news", "Metro News")
        a.events.playing()
        assertTrue(a.rules.screen is Screen.Playing)
        // Playing marks the app as watching and saves the channel as last played; pausing clears
        // watching.
        assertTrue(app.watching)
        assertEquals("metro-news", app.prefs().getString(TvApp.PREF_LAST_CHANNEL, null))
        press(a, "Play or pause")
        assertTrue(a.rules.screen is Screen.Paused)
        assertTrue(!app.watching)
        press(a, "Play or pause")
        assertTrue(a.rules.screen is Screen.Playing)
        press(a, "Play or pause")
        // A pause of 600,000 ms (ten minutes) releases the player with LONG_PAUSE and shows a
        // resume prompt.
        idleFor(600_000)
        assertEquals(ReleaseReason.LONG_PAUSE, (a.rules.screen as Screen.Released).why)
        assertTrue("Metro News — press OK to resume." in texts(a))
    }

    @Test fun seekStepsFollowTheSetting() {
        val p = provision()
        // The 30-second step is written before opening, under the same household id the activity
        // loads.
        SettingsRows(PrefRows(app), p.householdId).put(SettingsRegistry.ID_SEEK_STEP_S, Value.num(30))
        val a = open("rec.rec-101", "Harbor Lights")
        // Waits until the engine reports a duration. Forward then moves to 30,000 ms, and Back
        // returns to 0.
        run(5_000) { a.mediaEngine.durationMs != null }
        press(a, "Forward")
        assertEquals(30_000L, a.mediaEngine.positionMs)
        press(a, "Back")
        assertEquals(0L, a.mediaEngine.positionMs)
    }

    @Test fun resumeLastReopensTheSavedChannel() {
        // commit writes synchronously, so the saved channel is in place before the activity reads
        // it.
        app.prefs().edit().putString(TvApp.PREF_LAST_CHANNEL, "world-report").commit()
        val a = open { putExtra(TvApp.EXTRA_RESUME_LAST, true) }
        settle()
        run(3_000) { Office.doorRequests.isNotEmpty() }
        assertEquals("/pool/h/$cred/world-report.m3u8", Office.doorRequests.first())
        // The resumed channel's name is shown as well as requested.
        assertTrue("World Report" in texts(a))
    }
}
