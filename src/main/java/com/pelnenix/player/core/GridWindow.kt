/*
 * Aligns a window down to a 30-minute boundary and cuts a row's programs into clipped cells,
 * filling uncovered time with program-less cells.
 */
package com.pelnenix.player.core

/** 顶部时间栏 + 行 共用的、整 30 分对齐的时间窗。 */
class GridWindow(nowMs: Long, val slots: Int = SLOTS) {
    companion object { const val SLOT_MS = 30 * 60 * 1000L; const val SLOTS = 4 }
    /**
     * Example: nowMs at 10:45 subtracts 15 minutes, so startMs is 10:30 and the default endMs is
     * 12:30.
     */
    val startMs: Long = nowMs - Math.floorMod(nowMs, SLOT_MS)
    val endMs: Long = startMs + slots * SLOT_MS
    val now: Long = nowMs

    fun slotStarts(): List<Long> = (0 until slots).map { startMs + it * SLOT_MS }

    fun cells(row: GuideRow): List<GridCell> {
        val out = mutableListOf<GridCell>(); var cursor = startMs
        row.programs.forEach { p ->
            if (p.endMs <= startMs || p.startMs >= endMs) return@forEach
            val s = maxOf(p.startMs, startMs); val e = minOf(p.endMs, endMs)
            if (s > cursor) out += GridCell(row.channel, null, cursor, s, cursor <= now && now < s)
            // Programs must arrive sorted by start; one beginning before the cursor overlaps an
            // earlier cell and is dropped.
            if (s >= cursor) {
                out += GridCell(row.channel, p, s, e, now >= p.startMs && now < p.endMs)
                cursor = e
            }
        }
        if (cursor < endMs) out += GridCell(row.channel, null, cursor, endMs, cursor <= now && now < endMs)
        return out
    }
}
