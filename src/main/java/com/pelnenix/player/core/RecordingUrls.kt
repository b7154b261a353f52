package com.pelnenix.player.core

/**
 * URL assembly for the DVR. The path segments are STREAMING CREDENTIALS,
 * so a URL built here must not be logged or printed.
 */
object RecordingUrls {
    // A malformed value is rejected, never percent-escaped into a different
    // recording's path.
    private val SAFE = Regex("^[A-Za-z0-9._@-]+$")

    /** `{door}/pool/h/{streaming-cred}/rec/{id}.m3u8` — one playlist per recording. */
    fun playlist(doorBase: String, streamingCredential: String, recordingId: String): String {
        // The failure messages leave out the rejected value, so a credential never reaches an
        // exception or a log.
        require(SAFE.matches(streamingCredential)) { "door credential is not path-safe" }
        require(SAFE.matches(recordingId)) { "recording id is not path-safe" }
        // Trimming trailing slashes keeps a base ending in '/' from producing '//pool'.
        return "${doorBase.trimEnd('/')}/pool/h/$streamingCredential/rec/$recordingId.m3u8"
    }
}
