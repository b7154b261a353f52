package com.pelnenix.player.core

// UpdateContract — constants for the update feed: the record path, the record
// format tag, and the signing context. Pure.
object UpdateContract {
    // Where the signed record lives in the feed.
    val RECORD_PATH: String = "/updates/${Surface.CLASS}/record.json"

    // The record's format tag.
    const val FORMAT = "infinite-tv-update-record-v1"

    // Prepended to the decoded payload bytes before the
    // RSA signature is verified.
    const val SIGNING_CONTEXT = "$FORMAT\n"
}
