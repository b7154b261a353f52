package com.pelnenix.player.android

import com.pelnenix.player.BuildConfig
import com.pelnenix.player.core.Channel
import com.pelnenix.player.core.Engine
import com.pelnenix.player.core.ErrorName
import com.pelnenix.player.core.IncidentReporter
import com.pelnenix.player.core.ReportBodies
import java.time.Instant

/**
 * Files a playback incident into the app's incident slot, which the next check-in sends. The
 * engine is read on the calling (main) thread; the office's verdict is asked on the background one.
 */
class OfficeIncidentReporter(private val app: TvApp, private val engine: Engine) : IncidentReporter {
    override fun report(channel: Channel, name: ErrorName, liveInstanceCount: Int, releaseConfirmed: Boolean, msSinceTune: Long) {
        val d = engine.diagnosticSnapshot()
        app.bg.post {
            val p = app.store.load() ?: return@post
            val errorClass = when (name) {
                ErrorName.NETWORK_DOWN -> ReportBodies.ErrorClass.NETWORK
                ErrorName.NOT_ALLOWED, ErrorName.DOOR_REFUSED -> ReportBodies.ErrorClass.AUTH
                ErrorName.DECODER_INIT_FAILED, ErrorName.DECODE_FAILED -> ReportBodies.ErrorClass.FORMAT
                ErrorName.PLAYLIST_STUCK -> ReportBodies.ErrorClass.DECODE_STALL
                else -> ReportBodies.ErrorClass.STARVATION
            }
            // PlaybackRules reopens after every engine error but the terminal ones.
            val rebuilt = name != ErrorName.NOT_ALLOWED && name != ErrorName.DOOR_REFUSED && name != ErrorName.USER_REPORTED
            val v2 = ReportBodies.V2(
                channelId = channel.id, doorSessionId = d?.doorSessionId, segmentNumber = d?.segmentNumber,
                lastGoodSegmentNumber = d?.lastGoodSegmentNumber, copyGeneration = d?.copyGeneration,
                errorClass = errorClass, bufferMs = d?.bufferMs, bytesReceived10s = d?.bytesReceived10s,
                decoderName = d?.decoderName, videoMime = d?.videoMime, videoWidthPx = d?.videoWidthPx,
                videoHeightPx = d?.videoHeightPx, deviceModel = d?.deviceModel, deviceSoc = d?.deviceSoc,
                buildFingerprint = d?.buildFingerprint,
                action = if (rebuilt) ReportBodies.ActionTaken.REBUILD else ReportBodies.ActionTaken.NONE,
                actionResult = null, repeatSameGen = false, deviceSuspect = false,
                verdict = app.office.statusVerdict(p, channel.id)?.verdict?.name,
            )
            app.incidentSlot.offer(ReportBodies.incidentV2(p.deviceId, p.deviceName, p.householdId, p.householdName,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, channel.name, name, v2, Instant.now().toString()))
        }
    }
}
