package com.pelnenix.player.core

// UpdateContract — constants for the update feed: the record path, the record
// format tag, and the signing context. Pure.
object UpdateContract {
    // RECORD_PATH pure: where the signed record lives in the feed.
    val RECORD_PATH: String = "/updates/${Surface.CLASS}/record.json"

    // FORMAT pure: the record's format tag.
    const val FORMAT = "infinite-tv-update-record-v1"

    // SIGNING_CONTEXT pure: prepended to the decoded payload bytes before the
    // RSA signature is verified.
    const val SIGNING_CONTEXT = "$FORMAT\n"
}
