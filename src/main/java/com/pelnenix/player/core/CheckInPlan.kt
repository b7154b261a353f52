package com.pelnenix.player.core

/**
 * When to next check in. [attempted] advances the clock whether or not the
 * answer succeeded, so a failing companion costs one request per interval.
 */
class CheckInPlan(deviceId: String, startMs: Long, immediate: Boolean) {
    /**
     * If not immediate, the first check-in lands 480,000 to 720,000 ms after start (600,000 × 0.8
     * to 1.2).
     */
    var nextDueMs: Long = if (immediate) startMs
        else startMs + (600_000.0 * (CheckInPhase.fraction(deviceId) + 1.0)).toLong()
        private set

    /** Time left until the next check-in, never negative. */
    fun delayFrom(nowMs: Long): Long = (nextDueMs - nowMs).coerceAtLeast(0L)

    fun attempted(nowMs: Long) {
        nextDueMs = nowMs + 600_000L
    }

    /**
     * Pulls the next check-in to now, so delayFrom then returns 0.
     */
    fun dueNow(nowMs: Long) {
        nextDueMs = nowMs
    }
}
