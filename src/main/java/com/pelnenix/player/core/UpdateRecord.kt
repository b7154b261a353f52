/*
 * Record fields as verify builds them, with both hashes lowercased.
 */
package com.pelnenix.player.core

data class UpdateRecord(
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val signerSha256: String
)
