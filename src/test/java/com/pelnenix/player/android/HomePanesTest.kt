/*
 * Exercises the home screen's secondary panes against data and flags set on the Office stub:
 * Recordings with DVR upgrades, the Vault offer, Vault search and playback, Sports, and the Kids
 * and Videos shelves. Tests open the home activity, press labels found by their visible text, and
 * run settle so background loads reach the UI. They then read the pane's texts, the message line
 * or the next started activity. Office.paid, vaultEntitled and streamsInUse are switched in the
 * middle of a test to change which answer the office gives.
 */
package com.pelnenix.player.android

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Office

class HomePanesTest : HostTest() {
    /**
     * Types the PIN into the first edit text in the pane, presses Upgrade and settles. The DVR
     * plan test and the Vault offer test both confirm through this same label.
     */
    private fun pin(a: HomeActivity, pin: String) {
        editTexts(a.pane).first().setText(pin)
        press(a.pane, "Upgrade")
        settle()
    }

    /**
     * Walks the views depth-first in child order. Unlike texts, it does not skip hidden views.
     */
    private fun editTexts(v: android.view.View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The activity's message line, where refusals and notices appear.
     */
    private fun said(a: HomeActivity) = a.message.text.toString()

    @Test fun recordingsListRowsCapacityAndUpgrades() {
        val a = openHome()
        press(a, "Recordings")
        settle()
        val shown = texts(a.pane)
        // The rows shown include the plan and capacity, a recording in progress, a completed one
        // and a missed one with its reason.
        assertTrue(shown.containsAll(listOf("Included DVR  ·  100 hours", "42.5 of 100 hours used", "REC  Courtside Tonight",
            "Cinema Classic  ·  Complete", "Field One  ·  Missed — all streams in use")))
        press(a.pane, "Harbor Lights")
        // A recording row opens playback with its id under the rec. prefix.
        assertEquals("rec.rec-101", shadowOf(a).nextStartedActivity.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))

        press(a.pane, "DVR Plus  ·  300 hours  ·  \$5/mo more")
        assertTrue("DVR Plus gives your household 300 hours of recording in total." in texts(a.pane))
        // A two-digit PIN is rejected on the device. The check after the message confirms that no
        // upgrade request reached the office.
        pin(a, "12")
        assertEquals("A PIN is 4 to 8 digits.", said(a))
        assertFalse(Office.requests.any { it.endsWith("/v1/dvr/upgrade") })
        pin(a, "1234")
        // A valid PIN without a payment method gets the office's refusal as a message. Only after
        // Office.paid is set does the upgrade go through, and the pane then shows the pending
        // text.
        assertEquals("Upgrades need a payment method on file. Add one from your account page first.", said(a))
        Office.paid = true
        pin(a, "1234")
        // This extra round lets the pane redraw after the accepted upgrade before its texts are
        // read.
        settle()
        val pending = "Your upgrade to DVR Plus is being set up. Your recording space will read 300 hours when it's done."
        assertTrue(pending in texts(a.pane))
    }

    @Test fun vaultOfferIsRefusedUnpaid() {
        val a = openHome()
        press(a, "The Vault")
        settle()
        assertTrue(texts(a.pane).containsAll(listOf("\$7.99/mo", "Hundreds of movies and series, on demand.")))
        pin(a, "1234")
        // The Vault offer reaches the same payment check as the DVR upgrade, with its own wording.
        assertEquals("The Vault needs a payment method on file. Add one from your account page first.", said(a))
    }

    @Test fun vaultPlaysOrSaysWhichStreamsAreInUse() {
        Office.vaultEntitled = true
        val a = openHome()
        press(a, "The Vault")
        settle()
        press(a.pane, "Night Train")
        settle()
        // A Vault title plays under the vault. prefix.
        assertEquals("vault.m2", shadowOf(a).nextStartedActivity.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))
        // With every stream in use, the same press lists who holds each stream instead of starting
        // playback.
        Office.streamsInUse = true
        press(a.pane, "Night Train")
        settle()
        assertEquals("All 2 of your household's streams are in use.\nStop one of these to watch here:\n" +
            "Kitchen Tablet (touch) — watching Metro News\nA recording — on Arena Sports", said(a))
    }

    @Test fun allTitlesMergesHitsShowsEpisodesInOrderAndPlaysAStream() {
        Office.vaultEntitled = true
        val a = openHome()
        press(a, "The Vault")
        settle()
        // The query field is the last edit text in the Vault pane; IME_ACTION_GO submits it.
        val query = editTexts(a.pane).last()
        query.setText("night")
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO)
        settle()
        val shown = texts(a.pane)
        // A title found by more than one source must appear only once, so the merged hits carry no
        // duplicates.
        assertEquals(1, shown.count { it == "In the Vault • Movie • 2004" })
        assertTrue(shown.containsAll(listOf("Night Watch", "Nightfall", "In the Vault • TV Series • 2019")))
        press(a.pane, "Nightfall")
        settle()
        val episodes = texts(a.pane).filter { it.startsWith("S1 E") }
        // Episodes are listed in episode order within the season.
        assertEquals(listOf("S1 E1 · Dusk", "S1 E2 · Candles", "S1 E3 · Lanterns"), episodes)
        press(a.pane, "STREAMS")
        settle()
        // Choosing a stream quality plays that stream's own channel id.
        press(a.pane, "HD")
        settle()
        assertEquals("vault.nf-hd", shadowOf(a).nextStartedActivity.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))
    }

    @Test fun sportsFoldsAndPlaysOrNotices() {
        val a = openHome()
        press(a, "Sports")
        // The header line counts every game across all leagues.
        assertEquals("Sports · 3 games", texts(a.pane).first())
        press(a.pane, "MIA 90   CHI 88   LIVE")
        assertEquals("arena-sports", shadowOf(a).nextStartedActivity.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))
        // A game that has not started shows its start time as a message instead of playing.
        press(a.pane, "BOS —   NYK —")
        assertEquals("Celtics — — Knicks — — Tonight 9:30 PM", said(a))
        // Pressing a league header folds only that league's games. A game from another league
        // stays listed.
        press(a.pane, "NBA · 2 games · 1 live")
        assertFalse("BOS —   NYK —" in texts(a.pane))
        assertTrue("DEN 17   PHI 24" in texts(a.pane))
    }

    @Test fun doorSectionsAndVideosShowTheirShelves() {
        val a = openHome()
        press(a, "Kids")
        assertTrue(texts(a.pane).containsAll(listOf("For the kids", "Toon Town")))
        press(a, "Videos")
        assertTrue(texts(a.pane).containsAll(listOf("Videos", "Studio Tour", "Using the Guide")))
        press(a.pane, "Studio Tour")
        // A video on the shelf plays under its own id.
        assertEquals("studio-tour", shadowOf(a).nextStartedActivity.getStringExtra(PlaybackActivity.EXTRA_CHANNEL_ID))
    }
}
