package com.pelnenix.player.core

import java.time.ZoneId

/**
 * The details panel's lines, built from data the app already has: the guide
 * for a channel, the tile's own fields for an item.
 */
object DetailFacts {

    /** A channel's panel: what is on now, what is next, favourite membership. */
    fun live(
        ch: Channel,
        guide: Guide?,
        nowMs: Long,
        zone: ZoneId,
        favorite: Boolean,
    ): List<String> {
        val row = guide?.row(ch.id)
        val cur = row?.programAt(nowMs)
        // This is the first program starting at or after the current one's end, or after now when
        // nothing is on.
        val next = row?.programs?.firstOrNull { it.startMs >= (cur?.endMs ?: nowMs) }
        val lines = mutableListOf<String>()
        if (cur != null) {
            lines += "On now: ${cur.title}, ${GuideWords.clock(cur.startMs, zone)} – " +
                "${GuideWords.clock(cur.endMs, zone)} (${GuideWords.duration(cur.minutes)})"
        } else {
            lines += "On now: no guide information for this channel yet."
        }
        if (cur != null && cur.detail.isNotBlank()) {
            lines += cur.detail + if (cur.live) " • Live" else ""
        }
        if (cur != null) {
            // Remaining minutes, rounded up, at least one.
            val remainingMin = ((cur.endMs - nowMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
            lines += "${GuideWords.duration(remainingMin)} left in this program."
        }
        if (next != null) lines += "Next: ${next.title} at ${GuideWords.clock(next.startMs, zone)}"
        lines += if (favorite) "In your household's Favorites." else "Not in your Favorites."
        return lines
    }

    /**
     * An item's panel: progress, resume position, length, and the item's
     * own subtitle.
     */
    fun item(t: Tile): List<String> {
        val lines = mutableListOf<String>()
        ContinueWords.of(t)?.let { lines += it }
        // A zero or negative position adds no line, and a position under a minute reads as one.
        t.positionMs?.takeIf { it > 0 }?.let {
            lines += "Watch resumes at ${GuideWords.duration((it / 60_000L).toInt().coerceAtLeast(1))}."
        }
        t.durationMs?.let {
            // Truncated down, so a length under a minute reads as zero.
            lines += "Length: ${GuideWords.duration((it / 60_000L).toInt())}"
        }
        t.subtitle?.takeIf { it.isNotBlank() }?.let { lines += it }
        return lines
    }
}
