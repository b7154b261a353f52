/*
 * Checks search over channels, guide programmes and the vault, and the merge of live title hits
 * with the catalogue. It also checks the recordings upsell and its pending state, refusal words
 * built from JSON answers, and how recordings are filtered and sorted.
 */
package com.pelnenix.player.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchDvrVaultRulesTest {
    private val train = VaultItem("m2", "Night Train", "movie", year = 2004)
    private val ep1 = VaultItem("e1", "Pilot", "episode", series = "Deep Field", season = 1, episode = 1)

    @Test fun searchRanksExactFirstAndSkipsEndedProgrammes() {
        val lineup = listOf(Channel("a", "News Extra"), Channel("b", "News"))
        val guide = Guide(listOf(GuideRow(lineup[0], null, listOf(
            Program("Old News", 0, 1_000), Program("News at Ten", 1_000, 5_000), Program("Late News", 6_000, 9_000)))))
        // The query is trimmed and matched without case, and the exact name News ranks first. At
        // time 2_000, Old News has ended and is skipped, News at Ten is airing and Late News is
        // still to come.
        val found = Search.run(" NEWS ", lineup, guide, 2_000, listOf(train))
        assertEquals(listOf("News", "News Extra"), found.filterIsInstance<Found.ChannelHit>().map { it.channel.name })
        assertEquals(listOf("News at Ten" to true, "Late News" to false),
            found.filterIsInstance<Found.ProgramHit>().map { it.program.title to it.airing })
        assertTrue(Search.run("train", emptyList(), null, 0, listOf(train)).single() is Found.VaultHit)
    }

    @Test fun mergeLiveDropsTitlesTheCatalogHasAndHonoursTheScope() {
        val hits = listOf(TitleHit("t1", "MOVIE", "Night Train", "2004"), TitleHit("t2", "movie", "Night Train", "1950"),
            TitleHit("t3", "series", "Deep Field", ""), TitleHit("t4", "series", "Night Shift", "2020"))
        // t1 gives way to the catalogue's Night Train, whose year 2004 and kind match despite the
        // upper-case MOVIE. t2, from 1950, stays as a live hit.
        val all = Search.mergeLive("the night", listOf(train, ep1), hits, SearchScope.ALL)
        assertEquals(listOf("Night Train" to "catalog", "Night Train" to "1950", "Night Shift" to "2020", "Deep Field" to ""), all.map {
            when (it) { is Found.VaultHit -> it.item.title to "catalog"; is Found.TitleFound -> it.hit.title to it.hit.year; else -> "?" to "?" }
        })
        // In the series scope the movies fall away. The catalogue's Deep Field comes first as a
        // series group, t3 does not repeat it, and the live Night Shift follows.
        val deep = Search.mergeLive("deep", listOf(train, ep1), hits, SearchScope.SERIES)
        assertEquals(listOf("Deep Field", "Night Shift"),
            deep.map { (it as? Found.SeriesGroup)?.series ?: (it as Found.TitleFound).hit.title })
    }

    @Test fun dvrUpsellWithholdsOffersWhilePendingAndClearsWhenReached() {
        val answer = RecordingsAnswer.fromJson(JSONObject("""{"capacity":{"tier":"basic","cap_hours":100,"used_hours":-3,
            "plus_visible":true,"max_badge_visible":true,"tiers":[{"id":"plus","name":" ","cap_hours":250,"price":"$4"},{"id":"BAD","cap_hours":1}]}}"""))
        val cap = answer.capacity!!
        // A negative used_hours is read as 0, and the BAD tier is left out.
        assertEquals(0.0, cap.usedHours, 0.0)
        assertEquals(listOf("plus"), answer.tiers.map { it.id })
        val offered = DvrRules.upsell(cap, answer.tiers, null)
        assertEquals(listOf("plus"), offered.offers.map { it.tier.id })
        // The blank tier name falls back to the id plus.
        assertEquals("plus  ·  250 hours  ·  \$4 more", DvrWords.offer(offered.offers.single()))
        val rows = MemoryRows()
        val pending = DvrPending(rows, "hh").apply { set("plus") }
        // While an upgrade to plus is pending, no offers are made and the pending line names its
        // 250 hours.
        val waiting = DvrRules.upsell(cap, answer.tiers, pending.settle(cap, answer.tiers))
        assertTrue(waiting.offers.isEmpty())
        assertTrue(waiting.pending!!.contains("250 hours"))
        // settle returns null once the cap reaches the pending 250 hours, and it clears the stored
        // value.
        assertNull(pending.settle(cap.copy(capHours = 250.0), answer.tiers))
        assertNull(pending.get())
        assertNull(DvrCapacity.from(JSONObject("""{"capacity":{"tier":"basic","cap_hours":0}}""")))
        assertTrue(DvrRules.upsell(cap.copy(tier = "trial"), emptyList(), null).convert!!.contains("100 hours come with live TV"))
    }

    @Test fun refusalWordsComeFromTheOffice() {
        // watching n1 goes through the name lookup and the recording keeps its channel, while the
        // riding entry is left out.
        assertEquals("All of your household's streams are in use.\nStop one of these to watch here:\n" +
            "A device in your home — watching News\nA recording — on 7",
            LimitWords.from("""{"error":"all_streams_in_use","slot_users":["watching n1","riding: free x","recording r on 7"]}""") {
                if (it == "n1") "News" else it })
        assertNull(LimitWords.from("""{"error":"other"}""") { it })
        assertEquals("Please add a card.", DvrWords.officeReason("""{"reason":"no_card","message":"Please add a card."}"""))
        assertNull(DvrWords.officeReason("not json"))
        // Four digits make a PIN shape; three digits, or eight digits and a letter, do not.
        assertEquals(listOf(true, false, false), listOf("0042", "123", "12345678x").map(DvrWords::pinShape))
    }

    @Test fun recordingRowsPlayOnlyFinishedOnesNewestFirst() {
        val rows = RecordingRow.list(JSONObject("""{"recordings":[
            {"id":"a","state":"complete","segments":0,"start":"2026-01-01T00:00:00Z"},
            {"id":"b","state":"partial","segments":3,"start":"2026-01-02T00:00:00Z"},
            {"id":"c/d","state":"complete","segments":3},{"id":"s","kind":"series","state":"complete","segments":3},
            {"id":"m","state":"missed","reason":"all_streams_in_use"}]}"""))
        // b, from 2 January, comes before a, from 1 January, and m, with no start, goes last. c/d
        // and the series entry s are left out.
        assertEquals(listOf("b", "a", "m"), rows.map { it.id })
        // A partial recording with 3 segments plays, while a complete one with none does not.
        assertEquals(listOf(true, false, false), rows.map { it.playable })
        assertEquals("Missed — all streams in use", rows[2].words)
        // Episodes sort by number, 1, 2, 3, whatever their ids.
        assertEquals(listOf(1, 2, 3), listOf(VaultEpisode("c", 1, 3, ""), VaultEpisode("a", 1, 1, ""), VaultEpisode("b", 1, 2, ""))
            .sortedWith(com.pelnenix.player.android.EpisodeComparator()).map { it.episode })
    }
}
