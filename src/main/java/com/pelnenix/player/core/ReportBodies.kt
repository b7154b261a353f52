/*
 * Builds the org.json bodies sent to the report endpoints. crash is a standalone flat envelope,
 * while incident and incidentV2 emit the same top-level fields and differ only in the nested
 * "state" object. Each builder is a single chain of put calls on a fresh JSONObject, so no state
 * is shared between calls and they can be called in any order. Nullable inputs are written as
 * JSONObject.NULL rather than passed as Kotlin null, because org.json removes a key when put
 * receives null; this keeps every key present with an explicit null value. crash keeps only the
 * first 16000 characters of the stack via take, so shorter traces pass through unchanged.
 */
package com.pelnenix.player.core

import org.json.JSONException
import org.json.JSONObject

/**
 * JSON envelopes this surface emits to the diagnostics report endpoints:
 * crash reports live under kind:"crash", error incidents under
 * kind:"incident".
 */
object ReportBodies {

    /** Semantic class of the incident error. */
    enum class ErrorClass { DECODE_STALL, STARVATION, NETWORK, FORMAT, AUTH }

    /** What the repair supervisor did for this incident. */
    enum class ActionTaken { NONE, REBUILD }

    /** Extended state block; [incidentV2] is the sole consumer. */
    data class V2(
        val channelId: String?,
        val doorSessionId: String?,
        val segmentNumber: Long?,
        val lastGoodSegmentNumber: Long?,
        val copyGeneration: String?,
        val errorClass: ErrorClass,
        val bufferMs: Long?,
        val bytesReceived10s: Long?,
        val decoderName: String?,
        val videoMime: String?,
        val videoWidthPx: Int?,
        val videoHeightPx: Int?,
        val deviceModel: String?,
        val deviceSoc: String?,
        val buildFingerprint: String?,
        val action: ActionTaken,
        val actionResult: String?,
        val repeatSameGen: Boolean,
        val deviceSuspect: Boolean,
        val verdict: String?
    )

    /** Build a crash envelope; the stack trace is capped at 16000 characters. */
    @Throws(JSONException::class)
    fun crash(
        stack: String,
        appVersion: String,
        versionCode: Int,
        osRelease: String,
        osSdk: Int,
        atIso: String
    ): JSONObject = JSONObject()
        .put("kind", "crash")
        .put("surface", Surface.CLASS)
        .put("app_version", appVersion)
        .put("version_code", versionCode)
        .put("os", JSONObject().put("release", osRelease).put("sdk", osSdk))
        .put("stack", stack.take(16000))
        .put("at", atIso)

    /** What the player was doing at the moment an incident was detected. */
    data class Snapshot(
        val doing: String,
        val playerError: String?,
        val mediaSequence: Long?,
        val positionMs: Long?,
        val networkUp: Boolean
    )

    /** Build the incident envelope with the extended [V2] state block. */
    @Throws(JSONException::class)
    fun incidentV2(
        deviceId: String,
        deviceName: String,
        householdId: String,
        householdName: String,
        appVersion: String,
        versionCode: Int,
        channelName: String?,
        error: ErrorName,
        v2: V2,
        atIso: String
    ): JSONObject = JSONObject()
        .put("kind", "incident")
        .put("surface", Surface.CLASS)
        .put("device_id", deviceId)
        .put("device_name", deviceName)
        .put("household", JSONObject().put("id", householdId).put("name", householdName))
        .put("app_version", appVersion)
        .put("version_code", versionCode)
        .put("channel", channelName ?: JSONObject.NULL)
        .put("error", error.name)
        .put(
            "state",
            JSONObject()
                .put("doing", "incident_v2")
                .put("channel_id", v2.channelId ?: JSONObject.NULL)
                .put("door_session_id", v2.doorSessionId ?: JSONObject.NULL)
                .put("segment", v2.segmentNumber ?: JSONObject.NULL)
                .put("last_good_segment", v2.lastGoodSegmentNumber ?: JSONObject.NULL)
                .put("copy_generation", v2.copyGeneration ?: JSONObject.NULL)
                .put("error_class", v2.errorClass.name)
                .put("buffer_ms", v2.bufferMs ?: JSONObject.NULL)
                .put("bytes_received_10s", v2.bytesReceived10s ?: JSONObject.NULL)
                .put("decoder", v2.decoderName ?: JSONObject.NULL)
                .put("video_mime", v2.videoMime ?: JSONObject.NULL)
                .put("video_width", v2.videoWidthPx ?: JSONObject.NULL)
                .put("video_height", v2.videoHeightPx ?: JSONObject.NULL)
                .put("device_model", v2.deviceModel ?: JSONObject.NULL)
                .put("device_soc", v2.deviceSoc ?: JSONObject.NULL)
                .put("build_fingerprint", v2.buildFingerprint ?: JSONObject.NULL)
                .put("action", v2.action.name)
                .put("action_result", v2.actionResult ?: JSONObject.NULL)
                .put("repeat_same_gen", v2.repeatSameGen)
                .put("device_suspect", v2.deviceSuspect)
                .put("verdict", v2.verdict ?: JSONObject.NULL)
        )
        .put("at", atIso)

    /** Build the incident envelope: brief and bounded. */
    fun incident(
        deviceId: String,
        deviceName: String,
        householdId: String,
        householdName: String,
        appVersion: String,
        versionCode: Int,
        channelName: String?,
        error: ErrorName,
        snap: Snapshot,
        atIso: String
    ): JSONObject {
        // The top-level fields match incidentV2 key for key, so a reader can tell the two shapes
        // apart only inside "state": here "doing" carries the caller's snap.doing, while
        // incidentV2 fixes it to "incident_v2". Snapshot("buffering", null, 42, null, true) yields
        // state
        // {"doing":"buffering","player_error":null,"media_sequence":42,"position_ms":null,"network_up":true}.
        // network_up is a plain Boolean, so it is always written as true or false and never as
        // null.
        return JSONObject()
            .put("kind", "incident")
            .put("surface", Surface.CLASS)
            .put("device_id", deviceId)
            .put("device_name", deviceName)
            .put("household", JSONObject().put("id", householdId).put("name", householdName))
            .put("app_version", appVersion)
            .put("version_code", versionCode)
            .put("channel", channelName ?: JSONObject.NULL)
            .put("error", error.name)
            .put(
                "state",
                JSONObject()
                    .put("doing", snap.doing)
                    .put("player_error", snap.playerError ?: JSONObject.NULL)
                    .put("media_sequence", snap.mediaSequence ?: JSONObject.NULL)
                    .put("position_ms", snap.positionMs ?: JSONObject.NULL)
                    .put("network_up", snap.networkUp)
            )
            .put("at", atIso)
    }
}
