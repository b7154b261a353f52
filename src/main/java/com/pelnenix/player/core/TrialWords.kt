package com.pelnenix.player.core

// TrialWords - the wording of the trial warning banner, kept pure.
object TrialWords {

    // remaining pure: how much trial time is left, in words. Rounds a partial
    // minute up.
    fun remaining(endsMs: Long, nowMs: Long): String {
        // A past end clamps to zero, and +59 rounds up, e.g. 61 seconds left gives 2 minutes.
        val minutes = (((endsMs - nowMs) / 1000L).coerceAtLeast(0L) + 59L) / 60L
        return if (minutes <= 0L) {
            "Finished"
        } else if (minutes < 60L) {
            "$minutes minute${if (minutes == 1L) "" else "s"} left"
        } else {
            // 90 minutes reads "1h 30m left", and 120 reads "2 hours left".
            val h = minutes / 60L
            val m = minutes % 60L
            if (m == 0L) "$h hour${if (h == 1L) "" else "s"} left" else "${h}h ${m}m left"
        }
    }

    // line pure: the banner text for an end instant and a clock reading.
    fun line(endsMs: Long, nowMs: Long): String =
        "Your free trial ends soon - ${remaining(endsMs, nowMs)}. Activate to keep watching."
}
