package com.pelnenix.player.core

import java.io.File

/** Reads what an APK file says it is. */
interface ApkInspector {
    /** What the APK declares: package, version code and the SHA-256 (hex) of each signer. */
    data class Facts(val packageName: String, val versionCode: Long, val signerSha256: List<String>)

    /** The APK's facts, or null when it can't be read. */
    fun inspect(apk: File): Facts?
}
