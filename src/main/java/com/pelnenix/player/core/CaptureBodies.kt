package com.pelnenix.player.core

import java.util.Base64
import org.json.JSONObject

/** The capture_screen incident: a JPEG of the screen fitted under the report size limit. */
object CaptureBodies {
    const val MAX_BODY_CHARS = 512 * 1024

    /** Scales tried in order, as numerator to denominator of the full size. */
    private val SCALES = listOf(1 to 1, 3 to 4, 1 to 2, 1 to 3, 1 to 4)
    private val QUALITIES = listOf(80, 60, 40)

    data class Frame(val width: Int, val height: Int, val quality: Int, val video: String, val jpeg: ByteArray)

    /**
     * Tries each scale at each quality and returns the first frame whose body is at most
     * [MAX_BODY_CHARS] characters, or null when even the smallest is too large.
     */
    fun fit(
        width: Int, height: Int, video: String,
        encode: (Int, Int, Int) -> ByteArray,
        body: (Frame) -> JSONObject,
    ): Pair<Frame, JSONObject>? {
        for ((num, den) in SCALES) {
            val w = (width * num / den).coerceAtLeast(1)
            val h = (height * num / den).coerceAtLeast(1)
            for (q in QUALITIES) {
                val f = Frame(w, h, q, video, encode(w, h, q))
                val b = body(f)
                if (b.toString().length <= MAX_BODY_CHARS) return f to b
            }
        }
        return null
    }

    /** The incident envelope of [ReportBodies.incident] with the capture in place of its state. */
    fun body(
        deviceId: String, deviceName: String, householdId: String, householdName: String,
        appVersion: String, versionCode: Int, channelName: String?, commandId: String,
        frame: Frame, atIso: String,
    ): JSONObject = ReportBodies.incident(deviceId, deviceName, householdId, householdName, appVersion, versionCode,
        channelName, ErrorName.USER_REPORTED, ReportBodies.Snapshot("capture", null, null, null, true), atIso)
        .apply { remove("state") }
        .put("capture", JSONObject()
            .put("command_id", commandId)
            .put("width", frame.width)
            .put("height", frame.height)
            .put("quality", frame.quality)
            .put("video", frame.video)
            .put("jpeg_b64", Base64.getEncoder().encodeToString(frame.jpeg)))
}
