/*
 * Checks the main home screen end to end: the trial hero and shelves, live TV, the guide grid and
 * its saved view, recording with and without confirmation, favorites, search, games, settings,
 * auto-dim, themes and the staged-update prompt. Each test opens a provisioned HomeActivity
 * through openHome and presses visible labels. It then reads back the pane's texts, the next
 * started intent, the settings as SettingsBehaviour reads them, or what the Office stub recorded.
 * The guide test also resets the guide window held in TvData, which is shared across loads, to
 * show that a refused fetch is not counted as loaded.
 */
package com.pelnenix.player.android

import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import com.pelnenix.player.core.SettingsBehaviour
import com.pelnenix.player.core.SettingsRegistry
import com.pelnenix.player.core.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Office

class HomeTest : HostTest() {
    @Test fun homeShowsTrialHeroAndShelves() {
        val a = openHome()
        val shown = texts(a.pane)
        assertTrue(shown.any { it.startsWith("Your free trial ends soon") })
        // The text right after the Later button is the hero's kind-and-status line.
        assertEquals("MOVIE  •  CONTINUE WATCHING", shown[shown.indexOf("Later") + 1])
        assertTrue(shown.containsAll(listOf("Harbor Lights", "1h 30m left", "Live TV", "Featured", "Videos")))
        press(a.pane, "Later")
        assertFalse(texts(a.pane).any { it.startsWith("Your free trial ends soon") })
        press(a.pane, "Harbor Lights")
        val play = shadowOf(a).nextStartedActivity
        assertEquals("rec.rec-101", play.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))
        // The continue-watching entry passes its resume position with the channel id: 1,800,000
        // ms, which is 30 minutes.
        assertEquals(1_800_000L, play.getLongExtra(PlaybackActivity.EXTRA_POSITION_MS, 0))
    }

    @Test fun liveTvListsTheLineupAndPlays() {
        val a = openHome()
        press(a, "Live TV")
        val shown = texts(a.pane)
        listOf("Metro News", "World Report", "Arena Sports", "Field One", "Toon Town", "Cinema Classic")
            .forEach { assertTrue(it, it in shown) }
        press(a.pane, "Toon Town")
        assertEquals("toon-town", shadowOf(a).nextStartedActivity.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))
    }

    @Test fun guideGridSwitchesCategoryAndSavesTheView() {
        val a = openHome()
        press(a, "Guide")
        press(a.pane, "Grid")
        settle()
        // Choosing Grid is sent to the office as the household's saved guide view.
        assertEquals("grid", Office.savedView())
        press(a.pane, "Kids")
        assertTrue("Toon Town" in texts(a.pane))
        assertFalse("Metro News" in texts(a.pane))
        press(a.pane, "News")
        assertTrue(texts(a.pane).containsAll(listOf("Metro News", "World Report")))
        // Sports remains visible as a category button while News is selected.
        assertTrue("Sports" in texts(a.pane))
        // A guide the office refuses leaves the window unfetched, so the next load asks again.
        TvData.guideToMs = 0
        val now = System.currentTimeMillis()
        // The copy with a revoked credential is what makes the office refuse the guide. guideToMs
        // was zeroed just before, so no window fetched by earlier loads can hide the refusal.
        TvData.Reads(app, app.store.load()!!.copy(deviceCredential = "revoked")).guide(now, TvData.lineup)
        assertTrue(TvData.guideStale(now))
        // Reloading through the activity uses the real credential, fetches the guide and clears
        // the stale flag for the same moment.
        a.load()
        settle()
        assertFalse(TvData.guideStale(now))
    }

    /**
     * Opens the guide grid, long-presses the first cell tagged cell to bring up its actions, and
     * presses Record the given number of times. The cell's content description is returned as the
     * programme title.
     */
    private fun recordFirstCell(a: HomeActivity, presses: Int): String {
        press(a, "Guide")
        press(a.pane, "Grid")
        val cell = a.pane.findViewWithTag<View>("cell")
        val title = cell.contentDescription.toString()
        cell.performLongClick()
        repeat(presses) { press(a.pane, "Record") }
        settle()
        return title
    }

    @Test fun recordAsksToConfirmFirst() {
        val a = openHome()
        // Counting first lets the later checks look only at recordings that this test adds.
        val before = Office.recordingNames().size
        val title = recordFirstCell(a, 1)
        // One press only asks for confirmation; nothing reaches the office until the second press.
        assertEquals(before, Office.recordingNames().size)
        assertTrue(texts(a).contains("Press Record again to confirm $title."))
        press(a.pane, "Record")
        settle()
        // drop(before) leaves only the recordings added here, and that must be exactly the
        // confirmed title.
        assertEquals(title, Office.recordingNames().drop(before).single())
        assertTrue(texts(a).contains("$title will be recorded. It appears in Recordings."))
    }

    @Test fun recordWithoutConfirmationSendsAtOnce() {
        val a = openHome()
        // With confirmation turned off in settings, a single press sends the recording.
        a.settings.put(SettingsRegistry.ID_DVR_CONFIRM_BEFORE_RECORD, Value.bool(false))
        val before = Office.recordingNames().size
        assertEquals(recordFirstCell(a, 1), Office.recordingNames().drop(before).single())
    }

    @Test fun favoriteReachesTheOfficeAndShowsInFavorites() {
        val a = openHome()
        press(a, "Guide")
        press(a.pane, "Grid")
        press(a.pane, "Kids")
        a.pane.findViewWithTag<View>("cell").performLongClick()
        press(a.pane, "Favorite")
        settle()
        // The favorite is sent by channel id.
        assertEquals(listOf("toon-town"), Office.favoriteIds())
        press(a, "Favorites")
        assertTrue("Toon Town" in texts(a.pane))
    }

    @Test fun searchFindsChannelsAndProgrammes() {
        val a = openHome()
        // Sets the search field, submits it with GO and returns the pane's visible texts.
        fun search(q: String): List<String> {
            a.searchField.setText(q)
            a.searchField.onEditorAction(EditorInfo.IME_ACTION_GO)
            return texts(a.pane)
        }
        assertTrue("Metro News" in search("metro"))
        val programme = search("robot pals")
        // A programme hit is shown with a line naming the channel that airs it.
        assertTrue(programme.toString(), "Robot Pals" in programme && programme.any { it.endsWith("on Toon Town") })
        assertEquals(listOf("Nothing found for \"zzz\"."), search("zzz"))
        // A blank query shows nothing, not even the not-found line.
        assertTrue(search("  ").isEmpty())
    }

    @Test fun gamesOpenWithTheBuiltUrl() {
        val a = openHome()
        press(a, "Games")
        val games = shadowOf(a).nextStartedActivity
        assertEquals(GamesActivity::class.java.name, games.component!!.className)
        // The games address carries the household id and this TV's stored device id as query
        // parameters.
        assertEquals("https://games.streamhub.example/play?household=hh-parkers&device=${app.store.load()!!.deviceId}",
            games.getStringExtra(GamesActivity.EXTRA_URL))
    }

    @Test fun settingsChangeWhatBehaviourReads() {
        val a = openHome()
        press(a, "Settings")
        // Each press on a row moves that setting; the checks read the values back through
        // SettingsBehaviour. Seek step up raises the step to 20,000 ms.
        press(a.pane, "Seek step up")
        assertEquals(20_000, SettingsBehaviour.seekStepMs(a.settings))
        press(a.pane, "Auto-play next episode")
        assertTrue(SettingsBehaviour.autoPlayNext(a.settings))
        press(a.pane, "Pixel-shift timing")
        // After one press, pauseShift reads the pixel-shift timing as null.
        assertEquals(null, SettingsBehaviour.pauseShift(a.settings))
        assertTrue("This device: Living Room TV" in texts(a.pane))
    }

    @Test fun autoDimDimsAfterFiveIdleMinutesAndAKeyUndims() {
        val a = openHome()
        fun brightness() = a.window.attributes.screenBrightness
        // With auto-off unset, five idle minutes leave the brightness at the system default.
        idleFor(HomeActivity.DIM_AFTER_MS)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness())
        a.settings.put(SettingsRegistry.ID_SCREEN_BURN_IN_AUTO_OFF, Value.bool(true))
        // The setting is turned on and a key press restarts the idle timer. The screen must still
        // be bright 1,000 ms before DIM_AFTER_MS and dimmed exactly at it.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idleFor(HomeActivity.DIM_AFTER_MS - 1_000)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness())
        idleFor(1_000)
        assertEquals(HomeActivity.DIMMED, brightness())
        // Any key restores the default brightness at once.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness())
    }

    @Test fun themePickedIsStoredAndSent() {
        val a = openHome()
        press(a, "Settings")
        press(a.pane, "Midnight")
        settle()
        // The picked theme is stored locally in PrefRows and also reported to the office.
        assertEquals("midnight", Themes.current(PrefRows(app)).id)
        assertEquals("midnight", Office.pickedTheme())
    }

    /**
     * Writes a staged apk at version 140 and re-runs onCreate so the app reads it. The trial
     * warning is turned off so the trial banner does not show alongside the update prompt.
     */
    private fun staged(): HomeActivity {
        val apk = java.io.File(app.filesDir, "vc140.apk").apply { writeText("apk") }
        java.io.File(app.filesDir, "staged-update.txt").writeText("${apk.path}\n140\n")
        app.onCreate()
        Office.household.put("trial_warn", false)
        return openHome()
    }

    @Test fun installHandsTheStagedUpdateToTheInstaller() {
        val a = staged()
        press(a.pane, "Install")
        settle()
        // Install hands the apk to the installer and resets stagedVersion to 0, which also removes
        // the prompt.
        assertEquals("installer_handoff:vc140", a.message.text.toString())
        assertEquals(0, app.stagedVersion)
        assertFalse("An update is ready" in texts(a.pane))
    }

    @Test fun updatePromptShowsForANewerStagedVersionUntilLater() {
        val a = staged()
        assertTrue("An update is ready" in texts(a.pane))
        press(a.pane, "Later")
        assertFalse("An update is ready" in texts(a.pane))
        // Re-showing home after Later keeps the prompt hidden, so the dismissal holds across
        // re-renders within the activity.
        a.show("home")
        assertFalse("An update is ready" in texts(a.pane))
    }
}
