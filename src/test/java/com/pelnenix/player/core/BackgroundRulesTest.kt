/*
 * Checks four background rules: when the next check-in is due, how the file-backed command store
 * reports commands still running when the app restarted, how a report slot gives a failed send one
 * more try, and how a screen capture is shrunk until its JSON body fits. Each test builds its
 * subject directly on a temporary file or an in-memory slot.
 */
package com.pelnenix.player.core

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackgroundRulesTest {
    @Test fun checkInPlanTiming() {
        assertEquals(0, CheckInPlan("tv-1", 1_000, immediate = true).delayFrom(1_000))
        val plan = CheckInPlan("tv-1", 1_000, immediate = false)
        val first = plan.delayFrom(1_000)
        // A plan that is not immediate waits 8 to 12 minutes. The next assertion requires the same
        // id and start time to give the same wait, so the spread must be derived repeatably rather
        // than drawn afresh.
        assertTrue(first in 480_000..720_000)
        assertEquals(first, CheckInPlan("tv-1", 1_000, immediate = false).delayFrom(1_000))
        plan.attempted(5_000)
        assertEquals(600_000, plan.delayFrom(5_000))
        // After the attempt at 5_000 the next check-in is due at 605_000; asked at 700_000, which
        // is past that point, the delay is 0 and never negative.
        assertEquals(0, plan.delayFrom(700_000))
        plan.dueNow(6_000)
        assertEquals(0, plan.delayFrom(6_000))
    }

    @Test fun commandStoreResolvesWhatWasRunningAtStart() {
        val file = File(Files.createTempDirectory("cmds").toFile(), "commands.json")
        FileCommandStore(file, 133).apply {
            markExecuting(Command("u", "apply_update"))
            markExecuting(Command("c", "clear_cache"))
        }
        val afterUpdate = FileCommandStore(file, 140)
        assertEquals(listOf(Ack("u", "apply_update", "updated:vc133->vc140"), Ack("c", "clear_cache", "interrupted")),
            afterUpdate.unacked())
        assertEquals("c", afterUpdate.lastExecutedId())
        afterUpdate.markAcked(listOf("u"))
        assertEquals(listOf("c"), FileCommandStore(file, 140).unacked().map { it.id })
        assertTrue(FileCommandStore(file, 140).isKnown("u"))

        val handedOff = File(file.parentFile, "handoff.json")
        FileCommandStore(handedOff, 133).apply { markExecuting(Command("h", "apply_update")); markDone("h", "installer_handoff:vc140") }
        // An installer handoff that reopens still at version 133 is reported as not applied.
        assertEquals("not_applied:still_vc133", FileCommandStore(handedOff, 133).unacked().single().result)
    }

    @Test fun reportSlotRetriesOnceThenDrops() {
        val slot = ReportSlot("crash", MemorySlot())
        slot.offer(JSONObject().put("n", 1))
        assertFalse(slot.trySend { false })
        assertTrue(slot.hasPending())
        // The first failure keeps the report; the second, here a thrown error, drops it, so each
        // report gets at most two sends.
        assertFalse(slot.trySend { error("offline") })
        assertFalse(slot.hasPending())
        slot.offer(JSONObject().put("n", 2))
        var sent: JSONObject? = null
        assertTrue(slot.trySend { sent = it; true })
        assertEquals(2, sent!!.getInt("n"))
        assertFalse(slot.hasPending())
    }

    @Test fun captureFitStepsDownThenGivesUp() {
        val tried = mutableListOf<String>()
        // About one body character per encoded byte, with 4/3 for base64.
        val encode = { w: Int, h: Int, q: Int -> tried += "${w}x$h@$q"; ByteArray(w * h * q / 200) }
        val body = { f: CaptureBodies.Frame ->
            CaptureBodies.body("tv-1", "TV", "hh", "Home", "1.0.0-app4", 133, null, "cmd", f, "2026-01-01T00:00:00Z")
        }
        val (frame, json) = CaptureBodies.fit(1920, 1080, "none", encode, body)!!
        // 1920x1080 at 40 gives 414_720 bytes, about 552_960 body characters, which is too many.
        // 1440x810 at 60 gives 349_920 bytes, about 466_560, the first that fits, so fitting stops
        // there.
        assertEquals(listOf("1920x1080@80", "1920x1080@60", "1920x1080@40", "1440x810@80", "1440x810@60"), tried)
        assertEquals(1440 to 60, frame.width to frame.quality)
        assertTrue(json.toString().length <= CaptureBodies.MAX_BODY_CHARS)
        assertEquals("USER_REPORTED", json.getString("error"))
        assertEquals(810, json.getJSONObject("capture").getInt("height"))
        // A fixed 600_000-byte capture comes to about 800_000 characters at every step, so fit
        // gives up with null.
        assertNull(CaptureBodies.fit(1920, 1080, "none", { _, _, _ -> ByteArray(600_000) }, body))
    }
}
