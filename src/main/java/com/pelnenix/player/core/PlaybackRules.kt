package com.pelnenix.player.core

/**
 * The playback policy. Pure Kotlin, no Android: the Engine, Timers,
 * IncidentReporter and clock are all injected, which is what makes this
 * testable against fakes.
 */
class PlaybackRules(
    private val engine: Engine,
    private val timers: Timers,

    /**
     * Build the playback URL for a channel. A function rather than a value,
     * because it is asked again on every open and recovery reopen.
     */
    private val doorUrl: (Channel) -> String,

    private val onScreen: (Screen) -> Unit,
    private val reporter: IncidentReporter = NoopIncidentReporter,

    /**
     * Live instance count reported with each incident. Defaults to 0,
     * meaning "unknown".
     */
    private val liveInstanceCount: () -> Int = { 0 },

    /**
     * Jitter added to a backoff, in ms. Injected so tests can make recovery
     * deterministic; the default adds none.
     */
    private val jitter: (Long) -> Long = { 0L },

    /**
     * Wall clock, injected so the episode window is deterministic. `var` so a
     * test can advance it.
     */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() },
) {
    /** count of recovery REOPENS this episode. */
    @Volatile var retriesUsed = 0
        private set

    var screen: Screen = Screen.Idle
        // onScreen runs on every assignment, even when the new screen equals the old one.
        private set(value) { field = value; onScreen(value) }

    /** The channel the player is on, or null when idle. */
    val channel: Channel? get() = when (val s = screen) {
        is Screen.Idle -> null
        is Screen.Tuning -> s.channel
        is Screen.Retrying -> s.channel
        is Screen.Playing -> s.channel
        is Screen.Paused -> s.channel
        is Screen.Released -> s.channel
        is Screen.Ended -> s.channel
        is Screen.Error -> s.channel
        is Screen.Terminated -> s.channel
    }

    // -- Episode / watchdog / recovery state ---------------------------------

    /** number of errors in the current episode. */
    private var episodeCount = 0
    /** start of the episode window used for the counter reset. */
    private var firstEpisodeAtMs = 0L
    private var pauseReleaseTimer: Cancellable? = null
    private var retryTimer: Cancellable? = null
    private var cleanPlayTimer: Cancellable? = null
    private var joinWatchdogTimer: Cancellable? = null
    /** whether release ran AND confirmed. */
    private var releaseConfirmed = true

    /** The last error passed to [onEngineError]. */
    private var lastErrorName: ErrorName? = null
    /**
     * The episode's incident was already filed. A retry that then fails is one
     * episode and files nothing new.
     */
    private var episodeIncidentFiled = false
    /** when the last tune began; for the incident's elapsed time. */
    private var tuneStartedAtMs = 0L
    /** Episode truth: set true only once the engine reports real playback frames. */
    private var firstFrameSeen = false
    /** When [armCleanPlay] was last armed; 0 = not armed since the last tune. */
    private var cleanPlayStartedAtMs = 0L

    /** The recovery target for [ch]. Writes nothing. */
    fun tuneTargetFor(ch: Channel): RecoveryTarget = recoveryTargetFor(ch)

    /**
     * Tune to [ch]: reset the episode flags, open it and arm the join watchdog.
     */
    fun tune(ch: Channel) {
        // Timers are cancelled first so a pending retry or watchdog from the previous channel
        // cannot act on this tune.
        cancelTimers()
        screen = Screen.Tuning(ch)
        tuneStartedAtMs = clock()
        episodeIncidentFiled = false
        firstFrameSeen = false
        cleanPlayStartedAtMs = 0L
        // The URL is built here and again on every recovery reopen.
        reOpen(ch)
        armJoinWatchdog(ch)
    }

    // -- Recovery / classification / watchdog seams --------------------------

    /**
     * Open [ch] the way its class dictates. Every open and recovery reopen
     * routes through here, so the class cannot be forgotten at a call site.
     */
    private fun reOpen(ch: Channel) {
        // The URL is requested again on each open, so it is never reused across reopens.
        val url = doorUrl(ch)
        when (recoveryTargetFor(ch)) {
            RecoveryTarget.LIVE_EDGE -> engine.reopenAtLiveEdge(url)
            RecoveryTarget.PRESERVE_POSITION -> engine.open(url)
        }
    }

    /** leave Terminated/Error, go back to Tuning. "Try again" button. */
    fun retryPressed() {
        val ch = channel ?: return
        when (screen) {
            is Screen.Terminated, is Screen.Error -> {
                // The counters are cleared so a user retry starts with a full reopen budget.
                episodeCount = 0; firstEpisodeAtMs = 0L; retriesUsed = 0
                tune(ch)
            }
            else -> { /* nothing to retry */ }
        }
    }

    /** user tapped "try again". */
    fun onUserRetry() = retryPressed()

    /**
     * From Playing: pause, and release after ten minutes still paused on the
     * same channel. ([onStop] / [onStartAfterStop] are the lifecycle seams, NOT this.)
     */
    fun pause() {
        val s = screen as? Screen.Playing ?: return
        engine.pause()
        cancel(cleanPlayTimer); cleanPlayTimer = null
        screen = Screen.Paused(s.channel)
        // After 600_000 ms (ten minutes), release only if the player is still paused on this same
        // channel.
        pauseReleaseTimer = timers.after(600_000L) {
            if (screen is Screen.Paused && (screen as Screen.Paused).channel == s.channel) {
                engine.release()
                screen = Screen.Released(s.channel, ReleaseReason.LONG_PAUSE)
            }
        }
    }

    /**
     * Resume from Paused; from Released, re-tune the channel.
     */
    fun resume() {
        val s = screen
        when {
            s is Screen.Paused -> {
                cancel(pauseReleaseTimer); pauseReleaseTimer = null
                engine.play()
                screen = Screen.Playing(s.channel)
                armCleanPlay()
            }
            s is Screen.Released -> tune(s.channel)
            else -> { /* nothing to resume */ }
        }
    }

    /**
     * Lifecycle stop. Release the engine unless already released, and remember
     * whether the user was watching.
     */
    fun onStop() {
        val ch = channel
        cancelTimers()
        // This avoids a second release when a long pause or an error already released the engine.
        if (!engine.isReleased) engine.release()
        // Terminated, Error and Ended screens are kept, so the user's next action after returning
        // still applies.
        if (ch != null && screen !is Screen.Terminated && screen !is Screen.Error &&
            screen !is Screen.Ended) {
            // Paused is not counted as watching, so a paused channel stays released on return.
            wasWatchingAtStop = screen is Screen.Playing || screen is Screen.Tuning ||
                screen is Screen.Retrying
            screen = Screen.Released(ch, ReleaseReason.STOPPED)
        }
    }

    /**
     * Came back from the background. A watch released by [onStop] with
     * [ReleaseReason.STOPPED] while watching is re-tuned; anything else is
     * left as it is.
     */
    fun onStartAfterStop() {
        val s = screen as? Screen.Released ?: return
        // Only a STOPPED release re-tunes here; a LONG_PAUSE release waits for resume().
        if (s.why != ReleaseReason.STOPPED || !wasWatchingAtStop) return
        wasWatchingAtStop = false
        tune(s.channel)
    }

    private var wasWatchingAtStop = false

    fun onEngineFirstFrame() {
        val ch = channel ?: return
        // TRUTH, not progress: the join watchdog watches for THIS.
        firstFrameSeen = true
        cancel(joinWatchdogTimer); joinWatchdogTimer = null
        when (screen) {
            is Screen.Tuning, is Screen.Retrying -> {
                screen = Screen.Playing(ch)
                armCleanPlay()
            }
            else -> { /* already playing or terminated: ignore */ }
        }
    }

    fun onEnginePlaying() = onEngineFirstFrame()  // alias

    // -- positive end ----------------------------------------------------------

    /**
     * Playback ENDED: cancel all timers and show Ended.
     */
    fun onEngineEnded() {
        val ch = channel ?: return
        // Cancelling here stops any retry or watchdog from reopening after the end.
        cancelTimers()
        screen = Screen.Ended(ch)
    }

    // -- typed error path ------------------------------------------------------

    fun onEngineError(name: ErrorName, playerError: String) {
        val ch = channel ?: return
        // The watchdog is cancelled even when the error is ignored below.
        cancel(joinWatchdogTimer); joinWatchdogTimer = null
        when (screen) {
            is Screen.Terminated, is Screen.Released, is Screen.Ended, is Screen.Idle -> return
            else -> {}
        }
        lastErrorName = name

        // Terminal classes skip episode counting and terminate on the first occurrence.
        if (isTerminalClass(name)) {
            fileIncidentOnce(ch, name)
            teardownAndTerminate(ch, name)
            return
        }

        val now = clock()
        // A new episode starts on the first error, or when more than 600_000 ms (ten minutes) have
        // passed since the episode began. For example, an error 11 minutes after the first one
        // resets the count and gives a fresh reopen budget.
        if (episodeCount == 0 || now - firstEpisodeAtMs > 600_000L) {
            episodeCount = 0
            firstEpisodeAtMs = now
            retriesUsed = 0                   // new episode -> fresh budget
        }
        episodeCount++

        fileIncidentOnce(ch, name)

        // The sixth recoverable error in one episode terminates instead of reopening, so an
        // episode gets at most five reopens.
        if (episodeCount >= 6) {
            teardownAndTerminate(ch, name)
            return
        }
        doTeardownThenScheduleReopen(ch, name)
    }

    /** Counters froze while playing: treated as a stuck playlist. */
    fun onStall() {
        if (screen !is Screen.Playing) return
        onEngineError(ErrorName.PLAYLIST_STUCK, "counters-frozen")
    }

    private fun armJoinWatchdog(ch: Channel) {
        cancel(joinWatchdogTimer)
        joinWatchdogTimer = timers.after(20_000L) {
            val s = screen
            // The channel and first-frame checks keep a watchdog armed for an earlier tune from
            // firing into a later one.
            if ((s is Screen.Tuning || s is Screen.Retrying) && !firstFrameSeen && channel == ch) {
                // A snapshot that throws is treated the same as no snapshot.
                val snap = try {
                    engine.diagnosticSnapshot()
                } catch (e: Throwable) {
                    null
                }
                // Classification from the stall ACTUALLY observed, never from the channel:
                //  * bytes arrived (OR a segment is known) yet no frame -> DECODE_FAILED.
                //  * nothing moved at all (no bytes, no segment)        -> PLAYLIST_STUCK.
                // No snapshot also counts as PLAYLIST_STUCK.
                val name = if (snap != null &&
                    (((snap.bytesReceived10s ?: 0L) > 0L) || snap.segmentNumber != null)) {
                    ErrorName.DECODE_FAILED
                } else {
                    ErrorName.PLAYLIST_STUCK
                }
                onEngineError(name, "join-watchdog")
            }
        }
    }

    /**
     * The player reported a new media format family while playing: release and
     * reopen the channel via the same class path as a recovery reopen.
     *
     * A release that throws tears down and terminates. With two reopens already
     * in the last minute, the change is reported as a PLAYBACK_FAILED error instead.
     */
    fun onFormatFamilyChanged() {
        val ch = channel ?: return
        if (screen !is Screen.Playing) return
        val now = clock()
        // Timestamps older than 60 s are dropped, which keeps a sliding one-minute window of
        // format reopens.
        while (formatReopenAtMs.isNotEmpty() && now - formatReopenAtMs.first() > 60_000L) {
            formatReopenAtMs.removeFirst()
        }
        // A third format change within one minute is reported as an error, not a reopen.
        if (formatReopenAtMs.size >= 2) {
            onEngineError(ErrorName.PLAYBACK_FAILED, "format-flap")
            return
        }
        formatReopenAtMs.addLast(now)
        cancel(retryTimer); retryTimer = null
        try {
            engine.release(); releaseConfirmed = true
        } catch (e: Exception) {
            releaseConfirmed = false
        }
        // If the release cannot be confirmed, the player terminates rather than reopening over an
        // engine in an unknown state.
        if (!releaseConfirmed) {
            teardownAndTerminate(ch, ErrorName.PLAYBACK_FAILED)
            return
        }
        // The reopen is a fresh join, so the watchdog must see a new first frame.
        firstFrameSeen = false
        episodeIncidentFiled = false
        screen = Screen.Tuning(ch)
        reOpen(ch)
        armJoinWatchdog(ch)
    }

    private val formatReopenAtMs = ArrayDeque<Long>()

    // Only NOT_ALLOWED and DOOR_REFUSED end playback without a reopen.
    private fun isTerminalClass(name: ErrorName): Boolean = when (name) {
        ErrorName.NOT_ALLOWED, ErrorName.DOOR_REFUSED -> true
        // Everything else is recoverable and earns a reopen.
        else -> false
    }

    private fun doTeardownThenScheduleReopen(ch: Channel, name: ErrorName) {
        cancel(retryTimer); retryTimer = null
        try {
            engine.release()
            releaseConfirmed = true
        } catch (e: Exception) {
            releaseConfirmed = false
        }
        if (!releaseConfirmed) {
            teardownAndTerminate(ch, name)
            return
        }
        // The backoff is picked by reopen count. Once retriesUsed runs past the table, the last
        // entry is reused for every further reopen.
        val base = Behaviour.RECOVERY_BACKOFF_MS.getOrElse(retriesUsed) {
            Behaviour.RECOVERY_BACKOFF_MS.last()
        }
        val backoff = base + jitterFor(base)   // injectable jitter
        // This is incremented after the base is chosen, so the first reopen uses entry 0.
        retriesUsed++                   // a REOPEN counts against the budget
        screen = Screen.Retrying(ch, name)
        // The Retrying and channel checks make this timer do nothing if the user tuned away or
        // stopped meanwhile.
        retryTimer = timers.after(backoff) {
            if (screen is Screen.Retrying && (screen as Screen.Retrying).channel == ch) {
                // The reopen is a fresh join, so the watchdog must see a new first frame.
                firstFrameSeen = false
                reOpen(ch)
                armJoinWatchdog(ch)
            }
        }
    }

    private fun teardownAndTerminate(ch: Channel, name: ErrorName) {
        cancel(retryTimer); retryTimer = null
        // Release failures are swallowed here because the screen becomes Terminated either way.
        if (!engine.isReleased) {
            try {
                engine.release()
            } catch (_: Throwable) { /* swallow */ }
        }
        screen = Screen.Terminated(ch, name)
    }

    /**
     * File at most one incident per episode; reporter failures are swallowed.
     */
    private fun fileIncidentOnce(ch: Channel, name: ErrorName) {
        if (episodeIncidentFiled) return
        episodeIncidentFiled = true
        // If no tune has started yet, the elapsed time is reported as 0.
        val tuneElapsed = if (tuneStartedAtMs > 0L) clock() - tuneStartedAtMs else 0L
        try {
            reporter.report(ch, name, liveInstanceCount(), releaseConfirmed, tuneElapsed)
        } catch (_: Throwable) { /* swallow */ }
    }

    // -- clean-play ---------------------------------------------------------------

    private fun armCleanPlay() {
        // Cancelling before re-arming stops two clean-play timers from running at once.
        cancel(cleanPlayTimer); cleanPlayTimer = null   // cancel first
        cleanPlayStartedAtMs = clock()
        cleanPlayTimer = timers.after(30_000L) {
            // Thirty seconds of uninterrupted playback ends the episode: the counters, budget and
            // incident flag all reset.
            if (screen is Screen.Playing && firstFrameSeen) {
                episodeCount = 0; retriesUsed = 0; firstEpisodeAtMs = 0L
                episodeIncidentFiled = false
            }
        }
    }

    // -- misc -------------------------------------------------------------------

    private fun jitterFor(delay: Long): Long {
        // A zero or negative base gets no jitter.
        if (delay <= 0L) return 0L
        // The jitter is clamped to between minus half the delay and the full delay. With a base of
        // 2000 ms, the backoff lands between 1000 and 4000 ms, so it never goes negative.
        return jitter(delay).coerceIn(-(delay / 2L), delay)
    }

    private fun cancelTimers() {
        cancel(retryTimer); retryTimer = null
        cancel(pauseReleaseTimer); pauseReleaseTimer = null
        cancel(cleanPlayTimer); cleanPlayTimer = null
        cancel(joinWatchdogTimer); joinWatchdogTimer = null
    }

    private fun cancel(c: Cancellable?) { c?.cancel() }
}
