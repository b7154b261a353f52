/*
 * Drives the playback rules with a fake engine and a hand-run clock, so every backoff and watchdog
 * fires only when a test advances time. Tests feed engine events (errors, playing, format changes,
 * pause and stop). They then read the screen state, the retries used, what the engine was asked to
 * open and which errors were reported.
 */
package com.pelnenix.player.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    private class FakeEngine : Engine {
        val opened = mutableListOf<String>()
        var released = true
        var snapshot: Diagnostics? = null
        override fun open(url: String) { opened += "open $url"; released = false }
        override fun reopenAtLiveEdge(url: String) { opened += "live $url"; released = false }
        override fun play() = Unit
        override fun pause() = Unit
        override fun release() { released = true }
        override val isReleased get() = released
        override fun diagnosticSnapshot() = snapshot
    }

    /** Timers run by hand: [advance] fires what has come due, in order. */
    private class Clock : Timers {
        var now = 1_000L
        /**
         * Each timer holds its due time, its block and a one-slot flag set by its Cancellable, so
         * a cancelled timer stays listed but never fires.
         */
        private val pending = mutableListOf<Triple<Long, () -> Unit, BooleanArray>>()
        override fun after(delayMs: Long, block: () -> Unit): Cancellable {
            val cancelled = BooleanArray(1)
            pending += Triple(now + delayMs, block, cancelled)
            return Cancellable { cancelled[0] = true }
        }
        fun advance(ms: Long) {
            val until = now + ms
            while (true) {
                // The filter is redone after each fired block, so a timer scheduled by a block
                // inside the advanced span fires in the same advance. Timers with equal due times
                // fire in the order they were added.
                val next = pending.filter { !it.third[0] && it.first <= until }.minByOrNull { it.first } ?: break
                pending.remove(next)
                // now moves to each timer's due time before its block runs, so anything the block
                // schedules counts from that moment.
                now = next.first
                next.second()
            }
            now = until
        }
    }

    private val engine = FakeEngine()
    private val clock = Clock()
    private val reports = mutableListOf<ErrorName>()
    private val ch = Channel("metro-news", "Metro News")
    private val rules = PlaybackRules(engine, clock, { "door/${it.id}" }, {},
        object : IncidentReporter {
            override fun report(channel: Channel, name: ErrorName, liveInstanceCount: Int, releaseConfirmed: Boolean, msSinceTune: Long) { reports += name }
        }).also { it.clock = { clock.now } }

    @Test fun recoverableErrorsBackOffThenTerminateOnTheSixth() {
        rules.tune(ch)
        val waits = mutableListOf<Long>()
        repeat(5) {
            rules.onEngineError(ErrorName.CHANNEL_UNAVAILABLE, "http=404")
            assertTrue(rules.screen is Screen.Retrying)
            var waited = 0L
            // Counts, in 1_000 ms steps, how long the rules stay retrying with the engine
            // released; a reopen marks the engine open and ends the loop.
            while (rules.screen is Screen.Retrying && engine.released) { clock.advance(1_000); waited += 1_000 }
            waits += waited
        }
        // The waits before the five reopens are 2, 4, 8, 15 and 30 seconds.
        assertEquals(listOf(2_000L, 4_000L, 8_000L, 15_000L, 30_000L), waits)
        rules.onEngineError(ErrorName.CHANNEL_UNAVAILABLE, "http=404")
        assertEquals(Screen.Terminated(ch, ErrorName.CHANNEL_UNAVAILABLE), rules.screen)
        // Six errors in a row give a single report.
        assertEquals(listOf(ErrorName.CHANNEL_UNAVAILABLE), reports)
        assertEquals(6, engine.opened.size)
        // The tune and all five reopens go through reopenAtLiveEdge for a live channel, unlike the
        // recording further on, which uses open.
        assertTrue(engine.opened.all { it == "live door/metro-news" })
    }

    @Test fun terminalErrorsEndAtOnceAndTryAgainStartsFresh() {
        rules.tune(ch)
        rules.onEngineError(ErrorName.DOOR_REFUSED, "refused")
        assertEquals(Screen.Terminated(ch, ErrorName.DOOR_REFUSED), rules.screen)
        assertTrue(engine.released)
        rules.retryPressed()
        assertEquals(Screen.Tuning(ch), rules.screen)
        assertEquals(0, rules.retriesUsed)
    }

    @Test fun thirtySecondsOfCleanPlayRestoresTheBudget() {
        rules.tune(ch)
        rules.onEngineError(ErrorName.NETWORK_DOWN, "down")
        clock.advance(2_000)
        rules.onEnginePlaying()
        assertEquals(1, rules.retriesUsed)
        clock.advance(30_000)
        rules.onEngineError(ErrorName.NETWORK_DOWN, "down")
        // The 30 s of clean play reset the count, so the new error takes it to 1 again, not 2, and
        // is reported afresh.
        assertEquals(1, rules.retriesUsed)
        assertEquals(2, reports.size)
    }

    @Test fun joinWatchdogNamesWhatItSaw() {
        rules.tune(ch)
        clock.advance(20_000)
        // 20 s after tuning with no playing event, the watchdog retries; with no snapshot it names
        // PLAYLIST_STUCK.
        assertEquals(Screen.Retrying(ch, ErrorName.PLAYLIST_STUCK), rules.screen)
        rules.retryPressed()
        rules.tune(ch)
        // A snapshot with a single value set turns the same timeout into DECODE_FAILED.
        engine.snapshot = Diagnostics(null, null, null, null, null, 4_000L, null, null, null, null, null, null, null, false)
        clock.advance(20_000)
        assertEquals(Screen.Retrying(ch, ErrorName.DECODE_FAILED), rules.screen)
        // A recovery reopen after real playback that shows no frame is watched too.
        rules.onEnginePlaying()
        rules.onEngineError(ErrorName.NETWORK_DOWN, "down")
        // Within these 30 s the 2 s backoff passes, the reopen happens and its own 20 s watchdog
        // fires with the same snapshot.
        clock.advance(30_000)
        assertEquals(Screen.Retrying(ch, ErrorName.DECODE_FAILED), rules.screen)
    }

    @Test fun pausesReleaseAfterTenMinutesAndStopsRetune() {
        rules.tune(ch)
        rules.onEnginePlaying()
        rules.pause()
        clock.advance(599_000)
        assertTrue(rules.screen is Screen.Paused)
        clock.advance(1_000)
        assertEquals(Screen.Released(ch, ReleaseReason.LONG_PAUSE), rules.screen)
        // A long-pause release is not retuned on start; only resume tunes again. A release from
        // onStop, by contrast, is retuned by onStartAfterStop.
        rules.onStartAfterStop()
        assertTrue(rules.screen is Screen.Released)
        rules.resume()
        rules.onEnginePlaying()
        rules.onStop()
        assertEquals(Screen.Released(ch, ReleaseReason.STOPPED), rules.screen)
        rules.onStartAfterStop()
        assertEquals(Screen.Tuning(ch), rules.screen)
    }

    @Test fun recordingsReopenInPlaceAndFormatFlapsBecomeAnError() {
        val rec = Channel("rec.r1", "Harbor Lights")
        rules.tune(rec)
        assertEquals("open door/rec.r1", engine.opened.last())
        rules.onEnginePlaying()
        rules.onFormatFamilyChanged()
        rules.onEnginePlaying()
        rules.onFormatFamilyChanged()
        // Each of the first two format changes on a recording reopens in place, giving three opens
        // in all. The third change gives PLAYBACK_FAILED, even though playing came back between
        // them.
        assertEquals(3, engine.opened.size)
        rules.onEnginePlaying()
        rules.onFormatFamilyChanged()
        assertEquals(Screen.Retrying(rec, ErrorName.PLAYBACK_FAILED), rules.screen)
    }
}
