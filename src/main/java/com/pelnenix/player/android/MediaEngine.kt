package com.pelnenix.player.android

import android.content.Context
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.pelnenix.player.BuildConfig
import com.pelnenix.player.core.Diagnostics
import com.pelnenix.player.core.Engine
import com.pelnenix.player.core.ErrorName
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Render engine built on Media3 ExoPlayer. */
class MediaEngine(
    private val context: Context,
    private val view: PlayerView,
    private val events: Events,
) : Engine {

    interface Events {
        fun playing()
        fun audioTracksKnown(trackCount: Int, selectedLang: String?, autoPicked: Boolean)
        fun liveChanged(live: Boolean)
        fun error(name: ErrorName, detail: String, instanceCount: Int)
        fun ended()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile var lastCopyGeneration: String? = null
        private set

    private var player: ExoPlayer? = null
    // Set by reopenAtLiveEdge.
    private var isLiveSeekAfterPrepare = false
    // Set when a user explicitly picks an audio track; disables auto English pick.
    private var userChoseAudio = false

    private var audioAutoPickDone = false

    private var firstFrameRendered = false
    private var unmuteAfterFirstFrameArmed = false
    var onFirstFrameRendered: (() -> Unit)? = null
    var onBuildRefused: ((String) -> Unit)? = null

    /** Running count of network bytes seen by the HTTP data source. */
    private val byteTally = AtomicLong(0)

    private val transferListener = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            if (isNetwork) byteTally.addAndGet(bytesTransferred.toLong())
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }
    private val headerGen = "X-I4K-Gen"

    /** Codec, MIME type and size of the selected video track.
     * [decoderName] carries the format's codecs string. */
    data class VideoFormat(
        val decoderName: String?,
        val mime: String?,          // raw MediaFormat MIME
        val width: Int?,
        val height: Int?,
    )

    /** Format of the selected video track. Written from onTracksChanged and read from
     * other threads, hence `@Volatile`. null until the first tracks callback. */
    @Volatile var videoFormat: VideoFormat? = null
        private set

    /** Called when the video codec family changes after the first frame has rendered. */
    var onFormatFamilyChanged: ((newFamily: String) -> Unit)? = null
    private var openedVideoFamily: String? = null

    /** Maps a video MIME type to a codec family label.
     * Unknown MIME types map to themselves; a null MIME maps to "unknown". */
    private fun familyOf(mime: String?): String = when (mime) {
        MediaFormat.MIMETYPE_VIDEO_AVC   -> "AVC"
        MediaFormat.MIMETYPE_VIDEO_HEVC  -> "HEVC"
        MediaFormat.MIMETYPE_VIDEO_VP9   -> "VP9"
        MediaFormat.MIMETYPE_VIDEO_VP8   -> "VP8"
        MediaFormat.MIMETYPE_VIDEO_AV1   -> "AV1"
        MediaFormat.MIMETYPE_VIDEO_MPEG2 -> "MPEG2"
        MediaFormat.MIMETYPE_VIDEO_MPEG4 -> "MPEG4"
        else                             -> mime ?: "unknown"
    }

    /** Called once per stall episode when neither frames nor position advance. */
    var onStall: (() -> Unit)? = null

    /**
     * This is also true before the first open.
     */
    override val isReleased: Boolean get() = player == null

    // Media sequence of the current HLS media playlist (null for non-HLS).
    var lastMediaSequence: Long? = null
        private set

    // Estimated sequence number of the segment at the current position (HLS only).
    @Volatile var lastSegmentSequence: Long? = null
        private set

    // Seek target applied on the next timeline change.
    private var pendingSeekMs: Long? = null

    // ── Stall watchdog ──────────────────────────────────────────────────────────
    // Every STALL_POLL_MS, compare the rendered-frame count and the playback
    // position. If neither advances for STALL_AGE_MS while READY and
    // playWhenReady, report a stall once per episode.
    private var lastRenderedFrames = -1L
    private var lastPosition = -1L
    private var stallArmedSince = 0L
    private var stallEpisodeReported = false
    private var stallWatchRunning = false

    private val stallWatch = object : Runnable {
        override fun run() {
            // A run already queued when the watch stops sees the flag and doesn't reschedule
            // itself.
            if (!stallWatchRunning) return
            checkStall()
            // The same poll keeps the received-bytes figure for the diagnostics snapshot current.
            sampleBytes()
            mainHandler.postDelayed(this, STALL_POLL_MS)
        }
    }

    val positionMs: Long? get() = player?.currentPosition
    /**
     * An unknown duration (C.TIME_UNSET) is returned as null.
     */
    val durationMs: Long? get() = player?.duration?.takeIf { it != C.TIME_UNSET }
    fun seekToMs(ms: Long) { player?.seekTo(ms) }
    val isLive: Boolean get() = player?.isCurrentMediaItemLive == true
    val liveOffsetMs: Long? get() = player?.currentLiveOffset?.takeIf { it != C.TIME_UNSET }
    /**
     * The target is applied on the next onTimelineChanged, and only if it falls inside the window.
     */
    fun seekWhenReady(windowPositionMs: Long) { pendingSeekMs = windowPositionMs }

    /** Seeks to the default position (the live edge on a live stream). */
    fun goLive() { player?.seekToDefaultPosition() }

    private fun startStallWatch() {
        stopStallWatch()
        stallWatchRunning = true
        lastRenderedFrames = -1L; lastPosition = -1L
        stallArmedSince = 0L; stallEpisodeReported = false
        // The first poll runs STALL_POLL_MS after open. Because lastRenderedFrames starts at -1,
        // that poll always counts as progress and records a baseline.
        mainHandler.postDelayed(stallWatch, STALL_POLL_MS)
    }

    private fun stopStallWatch() {
        stallWatchRunning = false
        mainHandler.removeCallbacks(stallWatch)
    }

    /** Rendered video frames so far, or -1 if no decoder/counters yet. */
    private fun renderedFrameCount(): Long {
        val p = player ?: return -1
        // Any failure reading the counters is treated the same as having no decoder.
        return try { p.videoDecoderCounters?.renderedOutputBufferCount?.toLong() ?: -1L }
        catch (_: Throwable) { -1L }
    }

    private fun checkStall() {
        val p = player ?: return
        // Buffering, ended or paused never counts as a stall: only the arm time is cleared, so a
        // freeze has to be measured again from scratch once playback resumes.
        if (p.playbackState != Player.STATE_READY || !p.playWhenReady) {
            stallArmedSince = 0L; return   // buffering/ended/paused: not a stall episode
        }
        val frames = renderedFrameCount()
        val position = p.currentPosition
        val now = SystemClock.elapsedRealtime()
        // Without decoder counters a frozen position alone is never reported, so a stream that
        // hasn't reached the video decoder can't stall-fire.
        if (frames < 0) { stallArmedSince = 0L; return }   // no decoder yet
        val framesAdvanced = frames != lastRenderedFrames
        val positionAdvanced = position != lastPosition
        if (framesAdvanced || positionAdvanced) {
            lastRenderedFrames = frames; lastPosition = position
            stallArmedSince = 0L
            stallEpisodeReported = false
            // Rendered frames are proof of video; report the first frame once per open.
            if (!firstFrameRendered && frames > 0) {
                firstFrameRendered = true
                maybeUnmuteAndReportFirstFrame()
            }
            return
        }
        // Frozen. Measure.
        if (stallArmedSince == 0L) { stallArmedSince = now; return }
        // stallEpisodeReported is cleared only when frames or position advance, so a continuous
        // freeze reports once however long it lasts.
        if (now - stallArmedSince >= STALL_AGE_MS && !stallEpisodeReported) {
            stallEpisodeReported = true
            onStall?.invoke()
        }
    }

    // ── Buffered-ahead / bitrate sampling ───────────────────────────────────────

    /**
     * Buffered-ahead in ms: how far the player has buffered beyond the current playback
     * position. null when no player is alive or the value is negative.
     */
    fun bufferAheadMs(): Long? {
        val p = player ?: return null
        // A buffered position behind the current position gives null rather than a negative value.
        return (p.bufferedPosition - p.currentPosition).takeIf { it >= 0L }
    }

    /** Network bytes received, scaled to a 10 s window. */
    private var bytesSampleAtMs = 0L
    private var bytesSampleValue = 0L
    @Volatile var bytesReceivedLast10s: Long = 0L
        private set

    private fun sampleBytes() {
        val now = SystemClock.elapsedRealtime()
        // Zero means "not sampled yet": the first call only records a baseline and leaves
        // bytesReceivedLast10s untouched.
        if (bytesSampleAtMs == 0L) {
            bytesSampleAtMs = now
            bytesSampleValue = byteTally.get()
            return
        }
        val elapsedMs = now - bytesSampleAtMs
        if (elapsedMs >= 10_000L) {
            val currentBytes = byteTally.get()
            val delta = currentBytes - bytesSampleValue
            // The delta is scaled to a 10 s window because more time than that may have passed.
            // Example: 5,000,000 bytes over 12,500 ms gives 4,000,000.
            bytesReceivedLast10s = (delta * 10_000L) / elapsedMs
            bytesSampleValue = currentBytes
            bytesSampleAtMs  = now
        }
    }

    /**
     * Field-by-field snapshot for the diagnostics panel.
     * Returns null if the player is not initialised.
     */
    override fun diagnosticSnapshot(): Diagnostics? {
        val p = player ?: return null
        return Diagnostics(
            doorSessionId        = null,
            segmentNumber        = lastSegmentSequence,
            lastGoodSegmentNumber = lastSegmentSequence,
            copyGeneration       = lastCopyGeneration,
            bufferMs             = bufferAheadMs(),
            bytesReceived10s     = bytesReceivedLast10s,
            decoderName          = videoFormat?.decoderName,
            videoMime            = videoFormat?.mime,
            videoWidthPx         = videoFormat?.width,
            videoHeightPx        = videoFormat?.height,
            deviceModel          = android.os.Build.MODEL,
            deviceSoc            = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                       android.os.Build.SOC_MODEL        // API 31+
                                   } else {
                                       @Suppress("DEPRECATION") android.os.Build.HARDWARE
                                   },
            buildFingerprint     = android.os.Build.FINGERPRINT,
            audioAdvanced        = false,
        )
    }

    private fun build(): ExoPlayer? {
        // Refuse to build a second player while one is still held.
        if (player != null) {
            onBuildRefused?.invoke("engine owner still holds a player")
            return null
        }
        // Playback starts once 2.5 s is buffered, or 6 s after a rebuffer. DefaultLoadControl
        // requires both values to be no larger than minBufferMs.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000,   // minBufferMs
                45_000,   // maxBufferMs
                2_500,    // bufferForPlaybackMs
                6_000,    // bufferForPlaybackAfterRebufferMs
            )
            .build()

        val http = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent("InfiniteTV/${BuildConfig.VERSION_NAME} (Media3)")
        // Attach the byte tally; if this fails, bitrate sampling stays at 0.
        try { @Suppress("DEPRECATION") http.setTransferListener(transferListener) }
        catch (_: Throwable) { }

        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(http)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))

        val renderers = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        val p = ExoPlayer.Builder(context, renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(15_000)
            .setHandleAudioBecomingNoisy(true)
            .build()

        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true, // handleAudioFocus
        )

        // Start muted; the first rendered frame unmutes.
        p.volume = 0f
        firstFrameRendered = false
        unmuteAfterFirstFrameArmed = true
        openedVideoFamily = null

        // Text tracks are disabled.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()

        p.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) attemptFallbackUnmute()
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    events.ended()
                }
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // Capture the HLS media sequence.
                (p.currentManifest as? HlsManifest)?.let { m ->
                    lastMediaSequence = m.mediaPlaylist.mediaSequence
                }
                // Deferred seek: applied only if it lies inside the window (or the
                // window duration is unknown).
                pendingSeekMs?.let { target ->
                    pendingSeekMs = null
                    if (!timeline.isEmpty) {
                        val window = Timeline.Window()
                        timeline.getWindow(p.currentMediaItemIndex, window)
                        val dur = window.durationMs
                        // The comparison is strict: a target equal to the window duration is not
                        // applied.
                        if (dur == C.TIME_UNSET || target < dur) {
                            p.seekTo(target)
                        }
                    }
                }
                // This fires on every timeline change, not only when the live flag flips.
                events.liveChanged(p.isCurrentMediaItemLive)
                // Estimate the segment sequence at the current position from the HLS playlist.
                try {
                    @Suppress("UnsafeOptInUsageError")
                    val manifest = p.currentManifest as? HlsManifest
                    manifest?.mediaPlaylist?.let { playlist ->
                        val segUs = playlist.targetDurationUs.takeIf { it > 0L } ?: 1_000_000L
                        val playPosMs = p.currentPosition
                        // media sequence + elapsed segments
                        lastSegmentSequence = playlist.mediaSequence + (playPosMs * 1000L / segUs)
                    }
                } catch (_: Throwable) { }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Once per open: report audio tracks and auto-pick English.
                if (!audioAutoPickDone) {
                    val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                    // Returning before audioAutoPickDone is set makes a later callback that does
                    // carry audio retry. The video format snapshot below runs only in that single
                    // pass, so it waits for audio tracks to appear.
                    if (audioGroups.isEmpty()) return
                    audioAutoPickDone = true

                    val allTracks = audioGroups.flatMap { group ->
                        (0 until group.length).map { group to it }
                    }
                    // This is the language selected before any auto-pick below, so it can differ
                    // from the track that ends up playing.
                    val selectedLang = allTracks
                        .firstOrNull { (g, _) -> g.isSelected }
                        ?.let { (g, i) -> g.getTrackFormat(i).language }

                    var autoPicked = false
                    if (!userChoseAudio) {
                        val engIndex = allTracks.indexOfFirst { (g, i) ->
                            val lang = g.getTrackFormat(i).language?.lowercase(Locale.ROOT)
                            // Both the three-letter and two-letter English tags match. Lowercasing
                            // with Locale.ROOT keeps the result independent of the device locale.
                            lang == "eng" || lang == "en"
                        }
                        if (engIndex >= 0) {
                            val (g, trackIdx) = allTracks[engIndex]
                            // No override is set when the English track is already selected, and
                            // autoPicked stays false in that case.
                            if (!g.isTrackSelected(trackIdx)) {
                                val override = TrackSelectionOverride(g.mediaTrackGroup, trackIdx)
                                p.trackSelectionParameters = p.trackSelectionParameters
                                    .buildUpon()
                                    .setOverrideForType(override)
                                    .build()
                                autoPicked = true
                            }
                        }
                    }
                    events.audioTracksKnown(allTracks.size, selectedLang, autoPicked)

                    // Snapshot the format of the selected video track.
                    val videoTrackGroup = tracks.groups
                        .firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
                    val chosenVideoFormat = videoTrackGroup?.let { group ->
                        (0 until group.length)
                            .firstOrNull { idx -> group.isTrackSelected(idx) }
                            ?.let { idx -> group.getTrackFormat(idx) }
                    }
                    if (chosenVideoFormat != null) {
                        videoFormat = VideoFormat(
                            decoderName = chosenVideoFormat.codecs,
                            mime        = chosenVideoFormat.sampleMimeType,
                            width       = chosenVideoFormat.width.takeIf { it > 0 },
                            height      = chosenVideoFormat.height.takeIf { it > 0 },
                        )
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error carries the process-wide count of players that are still live.
                events.error(name(error), detail(error), liveInstances.get())
            }
        })

        // Report a codec family change once a frame has rendered; earlier changes
        // only record the family.
        p.addAnalyticsListener(object : AnalyticsListener {
            override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
                if (!firstFrameRendered) {
                    firstFrameRendered = true
                    maybeUnmuteAndReportFirstFrame()
                }
            }

            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?,
            ) {
                val newFamily = familyOf(format.sampleMimeType)
                // Before the first frame any change only records the family, so an early switch
                // while the stream settles is never reported.
                if (!firstFrameRendered) { openedVideoFamily = newFamily; return }
                val known = openedVideoFamily
                if (known == null) { openedVideoFamily = newFamily; return }
                if (newFamily != known) {
                    openedVideoFamily = newFamily
                    onFormatFamilyChanged?.invoke(newFamily)
                }
            }
        })

        // This is counted only after a player is fully built, matching the decrement in release().
        liveInstances.incrementAndGet()
        view.player = p
        player = p
        return p
    }

    /** On play, unmute if a frame has already rendered. */
    private fun attemptFallbackUnmute() {
        if (!unmuteAfterFirstFrameArmed) return                      // already unmuted
        // Without a rendered frame counted or flagged, playback stays muted even though it is
        // playing.
        if (renderedFrameCount() <= 0 && !firstFrameRendered) return // no frame evidenced yet
        firstFrameRendered = true
        maybeUnmuteAndReportFirstFrame()
    }

    /** Unmutes and reports the first frame, once per open. */
    private fun maybeUnmuteAndReportFirstFrame() {
        if (!unmuteAfterFirstFrameArmed) return
        val p = player ?: return
        // The flag is cleared before the callbacks run. The stall poll, onRenderedFirstFrame and
        // onIsPlayingChanged all lead here, and only the first of them reports.
        unmuteAfterFirstFrameArmed = false          // one-shot: this open is consumed
        p.volume = 1f
        onFirstFrameRendered?.invoke()
        events.playing()
    }

    override fun open(url: String) {
        openInternal(url)
    }

    override fun reopenAtLiveEdge(url: String) {
        openInternal(url, true)
    }

    private fun openInternal(url: String, atLiveEdge: Boolean = false) {
        // build() refuses while a player is held, so the old one must be released first, or the
        // open does nothing.
        if (player != null) release()
        val p = build() ?: return
        // Reset after build(), which resets the other per-open state itself. Resetting here
        // restarts the audio report for each open.
        audioAutoPickDone = false
        isLiveSeekAfterPrepare = atLiveEdge

        // The query is stripped before the extension test: "a/live.m3u8?token=x" is treated as
        // HLS.
        val isHlsUrl = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

        // HLS live catch-up runs between 1.0x and 1.05x.
        val hlsLiveCfg = MediaItem.LiveConfiguration.Builder()
            .setMinPlaybackSpeed(1.0f)
            .setMaxPlaybackSpeed(1.05f)
            .build()

        val item = MediaItem.Builder()
            .setUri(url)
            .apply {
                if (isHlsUrl) {
                    setMimeType(MimeTypes.APPLICATION_M3U8)
                    setLiveConfiguration(hlsLiveCfg)
                }
            }
            .build()

        p.setMediaItem(item)
        p.prepare()
        p.playWhenReady = true

        startStallWatch()
    }

    internal fun playerForSettings(): Player? = player

    override fun play() { player?.play() }

    override fun pause() { player?.pause() }

    fun seekBack() { player?.seekBack() }
    fun seekForward() { player?.seekForward() }

    override fun release() {
        // Stop the stall watch first so no poll reads a player being torn down.
        stopStallWatch()
        // The watch is stopped before the null check, so it also stops when no player is held.
        val p = player ?: return
        // (1) Silence.
        try { p.playWhenReady = false } catch (_: Throwable) {}
        try { p.volume = 0f } catch (_: Throwable) {}
        // (2) Detach the output surface.
        try { p.clearVideoSurface() } catch (_: Throwable) {}
        // (3) Detach the view.
        try { view.player = null } catch (_: Throwable) {}
        // (4) Release; the instance count and reference are dropped even if release throws.
        try {
            p.release()
        } finally {
            liveInstances.decrementAndGet()
            player = null
            firstFrameRendered = false
            unmuteAfterFirstFrameArmed = false
            openedVideoFamily = null
        }
    }

    /** HTTP status of the first [HttpDataSource.InvalidResponseCodeException] found in the
     * cause chain. */
    private fun httpStatus(e: Throwable?): Int? {
        var cur: Throwable? = e
        while (cur != null) {
            if (cur is HttpDataSource.InvalidResponseCodeException) return cur.responseCode
            cur = cur.cause
        }
        return null
    }

    /** True if the cause chain holds a [HlsPlaylistTracker.PlaylistStuckException]. */
    private fun stuck(e: Throwable?): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            if (cur is HlsPlaylistTracker.PlaylistStuckException) return true
            cur = cur.cause
        }
        return false
    }

    private fun name(e: PlaybackException): ErrorName = when {
        // 401/403/429 are denials; 404/410/503 mean the channel is unavailable.
        httpStatus(e) in setOf(401, 403, 429) -> ErrorName.NOT_ALLOWED
        httpStatus(e) in setOf(404, 410, 503) -> ErrorName.CHANNEL_UNAVAILABLE
        stuck(e) -> ErrorName.PLAYLIST_STUCK
        e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> ErrorName.NETWORK_DOWN
        e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> ErrorName.NETWORK_DOWN
        e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> ErrorName.DECODER_INIT_FAILED
        e.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED -> ErrorName.DECODE_FAILED
        e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> ErrorName.DECODE_FAILED
        // Any other code from 4000 to 4999, the decoder range of PlaybackException, also counts as
        // a decode failure.
        e.errorCode in 4000..4999 -> ErrorName.DECODE_FAILED
        else -> ErrorName.PLAYBACK_FAILED
    }

    private fun detail(e: PlaybackException): String {
        val http = httpStatus(e)
        // For example "ERROR_CODE_IO_BAD_HTTP_STATUS http=404". The suffix is added only when an
        // HTTP status is in the cause chain.
        return e.errorCodeName + (http?.let { " http=$it" } ?: "")
    }

    companion object {
        /**
         * Shared by every MediaEngine in the process: it counts players built and not yet
         * released, and that count is passed with each error.
         */
        private val liveInstances = AtomicInteger(0)
        private const val STALL_POLL_MS = 2_000L
        private const val STALL_AGE_MS = 15_000L

        fun currentLiveInstanceCount(): Int = liveInstances.get()

        fun _internalLiveCountForTest(): Int = liveInstances.get()
    }
}
