package com.pelnenix.player.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Guide time formatting and the notice sentences.
 */
object GuideWords {
    /**
     * These give text like "9:15 PM" and "Tue, Jun 10". Locale.US keeps the words English.
     */
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val day = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)

    fun clock(ms: Long, zone: ZoneId): String = clock.format(Instant.ofEpochMilli(ms).atZone(zone))

    /** "Today • Tue, Jun 10 • Now 9:15 PM". */
    fun today(ms: Long, zone: ZoneId): String =
        "Today \u2022 ${day.format(Instant.ofEpochMilli(ms).atZone(zone))} \u2022 Now ${clock(ms, zone)}"

    /** "Tue, Jun 10 • 9:15 PM". Never says "Today". */
    fun dayClock(ms: Long, zone: ZoneId): String =
        "${day.format(Instant.ofEpochMilli(ms).atZone(zone))} \u2022 ${clock(ms, zone)}"

    /**
     * Examples: 45 gives "45m", 120 gives "2h", and 135 gives "2h 15m".
     */
    fun duration(minutes: Int): String = when {
        minutes < 60 -> "${minutes}m"
        minutes % 60 == 0 -> "${minutes / 60}h"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }

    /** The metadata line for a cell: duration, detail, Live. */
    fun cellLine(c: GridCell): String {
        // Without a program, the text says only whether the cell is airing.
        val p = c.program ?: return if (c.airing) "On now" else "No guide information"
        val parts = mutableListOf(duration(p.minutes))
        if (p.detail.isNotBlank()) parts += p.detail
        if (p.live) parts += "Live"
        return parts.joinToString(" \u2022 ")
    }

    /** The sentence telling when a cell's program starts and on which channel. */
    fun laterNotice(c: GridCell, zone: ZoneId): String =
        "${c.title} starts at ${clock(c.fromMs, zone)} on ${c.channel.name}."
}
