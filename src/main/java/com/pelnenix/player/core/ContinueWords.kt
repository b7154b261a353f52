/*
 * Turns a tile's playback position and duration into one continue-watching phrase, or returns null
 * when no position is known.
 */
package com.pelnenix.player.core

/**
 * The continue-watching line: what interrupted playback means, condition and
 * remainder together.
 */
object ContinueWords {
    fun of(t: Tile): String? {
        val pos = t.positionMs
        val dur = t.durationMs
        if (pos != null && dur != null && dur > pos) {
            // Rounds up to whole minutes: 90,001 ms left gives 2, so any part-minute still shows.
            val left = ((dur - pos + 59_999) / 60_000).toInt()
            return "${GuideWords.duration(left)} left"
        }
        if (pos != null && dur != null) return "Finished"
        if (pos != null) {
            val minutes = (pos / 60_000).toInt().coerceAtLeast(1)
            return "Stopped at ${GuideWords.duration(minutes)}"
        }
        return null
    }
}
