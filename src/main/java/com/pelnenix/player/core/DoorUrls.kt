package com.pelnenix.player.core

/**
 * Builds playlist URLs on the door. Path segments are checked against a
 * safe character set before being placed into the URL.
 */
object DoorUrls {
    /**
     * Anchored, so an empty value, a slash or a percent sign fails.
     */
    private val SAFE = Regex("^[A-Za-z0-9._-]+$")

    /** `.../pool/h/<credential>/<channelId>.m3u8` */
    fun playlist(doorBase: String, streamingCredential: String, channelId: String): String {
        require(SAFE.matches(streamingCredential)) { "door credential is not path-safe" }
        require(SAFE.matches(channelId)) { "channel id is not path-safe" }
        // Trimming avoids a double slash when the base ends with one.
        return "${doorBase.trimEnd('/')}/pool/h/$streamingCredential/$channelId.m3u8"
    }
}
