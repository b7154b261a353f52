package com.pelnenix.player.core

import java.security.MessageDigest

/**
 * Spreads check-ins across the interval so a fleet booted together does not ask
 * home together, deterministically from the DeviceID (same box, same offset).
 */
object CheckInPhase {
    /** Fraction in [-0.2, 0.2], derived from the first two bytes of the id's SHA-256. */
    fun fraction(deviceId: String): Double {
        val b = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        // A big-endian 16-bit value from the first two bytes, 0 to 65535; masking drops the byte
        // sign.
        val u = ((b[0].toLong() and 0xFF) shl 8) or (b[1].toLong() and 0xFF)
        // 0 maps to -0.2 and 65535 to 0.2.
        return ((u.toDouble() / 65535.0) * 2.0 - 1.0) * 0.2
    }
}
