package com.pelnenix.player.core

import java.time.ZoneId
import java.util.Locale

/**
 * The Hero pick as a pure function:
 *  1. The first tile of the home "continue" shelf wins.
 *  2. Else the most recent channel from the history that the lineup still carries.
 *  3. Else null.
 */
object HeroRule {

    fun pick(
        home: List<Shelf>,
        lineup: List<Channel>,
        history: List<String>,
        guide: Guide?,
        nowMs: Long,
        zone: ZoneId,
    ): Hero? {
        // Rule 1 — a work-in-progress title from the home Continue Watching shelf.
        val wip = home.firstOrNull { it.id == "continue" }?.tiles?.firstOrNull()
        // Only the shelf's first tile counts, and it beats any live history.
        if (wip != null) {
            // A kind of "movie" gives the kicker "MOVIE  •  CONTINUE WATCHING"; a null kind leaves
            // just "CONTINUE WATCHING".
            return Hero(
                kicker = listOfNotNull(wip.kind?.uppercase(Locale.US), "CONTINUE WATCHING").joinToString("  •  "),
                title = wip.title,
                line = ContinueWords.of(wip) ?: wip.subtitle,
                source = wip.source ?: "Continue Watching",
                poster = wip.poster,
                picture = wip.thumb,
                press = wip.press,
                tile = wip,
            )
        }
        // Rule 2 — the most-recent channel the lineup still carries.
        val byId = lineup.associateBy { it.id }
        // History is read front to back, so its first id the lineup still carries wins; ids the
        // lineup dropped are skipped, and no match returns null.
        val channel = history.firstNotNullOfOrNull { byId[it] } ?: return null
        val row = guide?.row(channel.id)
        // With no guide, no row or no program at nowMs, the line falls back to "On now" and the
        // picture is null.
        val onNow: Program? = row?.programAt(nowMs)
        return Hero(
            kicker = "LIVE TV  •  RECENTLY WATCHED",
            title = channel.name,
            line = onNow?.let { "On now: ${it.title}  •  " +
                    "${GuideWords.clock(it.startMs, zone)} – ${GuideWords.clock(it.endMs, zone)}" }
                ?: "On now",
            source = "Live TV",
            poster = null,
            picture = row?.logo,
            press = Press.Live(channel.id),
            channel = channel,
            program = onNow,
        )
    }
}
