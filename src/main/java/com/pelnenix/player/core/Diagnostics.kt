package com.pelnenix.player.core

/**
 * Playback diagnostics: what the door serves, what the player is doing,
 * what device it runs on, and the audio flag.
 */
data class Diagnostics(
    // what the door serves
    val doorSessionId: String?,
    val segmentNumber: Long?,
    val lastGoodSegmentNumber: Long?,
    val copyGeneration: String?,
    // what the player is doing
    val bufferMs: Long?,
    val bytesReceived10s: Long?,
    val decoderName: String?,
    val videoMime: String?,
    val videoWidthPx: Int?,
    val videoHeightPx: Int?,
    // the device
    val deviceModel: String?,
    val deviceSoc: String?,
    val buildFingerprint: String?,
    // audio
    val audioAdvanced: Boolean,
)
