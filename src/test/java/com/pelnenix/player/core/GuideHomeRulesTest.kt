/*
 * Checks the rules the guide and home screens are built from: category tabs, guide group order,
 * time-grid cells, guide parsing from JSON, home shelves, the hero pick, the side rail and
 * favourites. A fixed lineup feeds most tests: two news channels, one kids channel and one
 * ungrouped channel. MemoryRows holds the favourites' stored marks.
 */
package com.pelnenix.player.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GuideHomeRulesTest {
    private val news = Channel("n1", "Metro News", group = "news", groupRank = 2)
    private val news2 = Channel("n2", "World Report", group = "news", groupRank = 1)
    private val kids = Channel("k1", "Toon Town", group = "kids")
    private val plain = Channel("p1", "Cinema Classic")
    private val lineup = listOf(news, kids, news2, plain)
    private val home = HomeAnswer(emptyList(), null, null, rail = listOf(RailRow("news", "News", "live")))

    @Test fun categoriesAreAllThenGroupsInLineupOrder() {
        // The all tab lists the whole lineup in order. The rail names only news, so the kids tab
        // keeps its group id as its title.
        assertEquals(listOf(
            Category("all", "All", listOf("n1", "k1", "n2", "p1")),
            Category("news", "News", listOf("n1", "n2")),
            Category("kids", "kids", listOf("k1")),
        ), Categories.of(home, lineup))
        assertEquals(listOf("all"), Categories.of(null, listOf(plain)).map { it.id })
    }

    @Test fun guideOrderingRanksWithinGroupsAndPutsOtherLast() {
        val rows = lineup.map { GuideRow(it, null, emptyList()) }
        val b = GuideOrdering.order(rows, listOf(GuideGroup("kids", "Kids", 2), GuideGroup("news", "News", 1)))
        // Groups follow their rank, news 1 before kids 2, not the order they are given in.
        // Ungrouped channels go to the other group, which is shown last and fetched with a null
        // id.
        assertEquals(listOf("news", "kids", GuideOrdering.OTHER_ID), b.shownGroups.map { it.id })
        // Within news, World Report at rank 1 comes before Metro News at rank 2, though the lineup
        // lists Metro News first.
        assertEquals(listOf("n2", "n1"), b.rowsFor("news").map { it.channel.id })
        assertEquals(listOf("p1"), b.rowsFor(null).map { it.channel.id })
    }

    @Test fun gridCellsFillGapsAndClipToTheWindow() {
        val start = 1_800_000L * 100
        // start is a whole multiple of 1_800_000 ms, and a window opened 60_000 ms after it is
        // expected to begin at start itself.
        val w = GridWindow(start + 60_000)
        val p1 = Program("Early", start - 600_000, start + 600_000)
        val p2 = Program("Later", start + 1_800_000, start + 9_000_000)
        val cells = w.cells(GuideRow(news, null, listOf(p1, p2)))
        // Early is clipped to the window's start. The gap until Later begins, at start +
        // 1_800_000, becomes a filler cell titled with the channel name, and Later runs to the
        // window's end.
        assertEquals(listOf("Early", "Metro News", "Later"), cells.map { it.title })
        assertEquals(listOf(start, start + 600_000, start + 1_800_000), cells.map { it.fromMs })
        assertEquals(w.endMs, cells.last().toMs)
        assertEquals(listOf(true, false, false), cells.map { it.airing })
        assertEquals("No guide information", GuideWords.cellLine(cells[1]))
    }

    @Test fun guideBuildDropsBrokenProgrammes() {
        // Backwards ends before it starts and the fourth programme has a blank title, so both are
        // dropped. The ftp logo gives way to the https thumb, and ghost is not in the lineup.
        val answer = JSONObject("""{"channels":[{"id":"n1","logo":"ftp://x","thumb":"https://t/n1.png","programs":[
            {"title":"B","start":"2026-01-01T10:00:00Z","end":"2026-01-01T11:00:00Z","desc":"about B"},
            {"title":"A","start":"2026-01-01T09:00:00Z","end":"2026-01-01T10:00:00Z"},
            {"title":"Backwards","start":"2026-01-01T12:00:00Z","end":"2026-01-01T11:00:00Z"},
            {"title":" ","start":"2026-01-01T12:00:00Z","end":"2026-01-01T13:00:00Z"}]},{"id":"ghost","programs":[]}]}""")
        val g = Guide.build(lineup, answer)
        assertEquals(listOf("A", "B"), g.row("n1")!!.programs.map { it.title })
        assertEquals("about B", g.row("n1")!!.programs[1].desc)
        assertEquals("https://t/n1.png", g.row("n1")!!.logo)
        assertNull(g.row("ghost"))
        assertTrue(g.row("k1")!!.programs.isEmpty())
    }

    @Test fun homeShelvesLetThePackWinAndDeriveTheRest() {
        val pack = HomeAnswer(listOf(Shelf("live", "Our live picks", listOf(Tile("t", "Pick")))), null, null)
        // k1 feeds Continue and the pack's live shelf replaces the derived one. gone matches no
        // channel, so only n1 is left for Recent.
        val shelves = HomeShelves.build(pack, lineup, listOf("k1", "gone", "n1"), null, 0)
        assertEquals(listOf("continue", "live", "recent"), shelves.map { it.id })
        assertEquals("Toon Town", shelves[0].tiles.single().title)
        assertEquals("Our live picks", shelves[1].title)
        assertEquals(listOf("Metro News"), shelves[2].tiles.map { it.title })
    }

    @Test fun heroPrefersContinueThenTheLatestChannel() {
        val cont = Shelf("continue", "Continue", listOf(Tile("c", "Harbor Lights", kind = "movie", positionMs = 60_000, durationMs = 120_000)))
        val hero = HeroRule.pick(listOf(cont), lineup, listOf("n1"), null, 0, java.time.ZoneOffset.UTC)!!
        // 60_000 ms watched of 120_000 leaves 60_000, shown as 1m left.
        assertEquals("MOVIE  •  CONTINUE WATCHING" to "1m left", hero.kicker to hero.line)
        // With no continue shelf, the first recent id that still exists wins: here k1, after gone.
        val live = HeroRule.pick(emptyList(), lineup, listOf("gone", "k1"), null, 0, java.time.ZoneOffset.UTC)!!
        assertEquals(Press.Live("k1") to "On now", live.press to live.line)
        assertNull(HeroRule.pick(emptyList(), lineup, listOf("gone"), null, 0, java.time.ZoneOffset.UTC))
    }

    @Test fun railOffersDoorSectionsSportsVideosAndGames() {
        val answer = HomeAnswer.fromJson(JSONObject("""{
            "shelves":[{"id":"k","section":"kids","tiles":[{"title":"Toon"}]},{"id":"e","section":"empty","tiles":[]},
                       {"id":"videos","tiles":[{"title":"Tour"}]}],
            "rail":[{"id":"kids","title":"Kids"},{"id":"empty","title":"Empty"},{"id":"live","title":"Live again"}],
            "games":{"enabled":true,"url":"https://g.example/"},
            "sports":{"leagues":[{"id":"nba","title":"NBA","games":[{"id":"g","status":"in","home":{"name":"A","score":1}}]}]}}"""))
        // kids joins the rail because its shelf has a tile, and empty does not. The live row is
        // not added twice. Sports, videos and games come from the leagues, the videos shelf and
        // the enabled games.
        assertEquals(listOf("home", "favorites", "live", "guide", "kids", "sports", "videos", "games", "recordings", "settings"),
            Rail.build(answer).map { it.id })
        assertEquals("1 live", Rail.build(answer).single { it.id == "sports" }.badge)
        assertTrue(Rail.build(null).last().bottom)
    }

    @Test fun favoritesMergeLocalMarksWithTheOfficeList() {
        val rows = MemoryRows()
        val f = Favorites(rows, "hh")
        // toggle returns the new state. b is on the office list, so toggling unmarks it; d is not,
        // so toggling marks it.
        assertEquals(false, f.toggle("b", listOf("a", "b")))
        assertEquals(true, f.toggle("d", listOf("a", "b")))
        assertEquals(listOf("a", "d"), f.ids(listOf("a", "b")))
        f.officeTook("d", true)
        // Once the office takes d, only b's local unmark is still waiting.
        assertEquals(mapOf("b" to false), f.pending())
        // Reconciling with an office list that holds d and lacks b settles both marks.
        f.reconcile(listOf("a", "d"))
        assertEquals(listOf("a", "d"), f.ids(listOf("a", "d")))
        assertTrue(f.pending().isEmpty())
        // Only tiles that press to a live channel count, so the vault offer tile adds nothing.
        assertEquals(listOf("x"), Favorites.officeIds(HomeAnswer(listOf(Shelf("favorites", "F",
            listOf(Tile("1", "X", press = Press.Live("x")), Tile("2", "Y", press = Press.VaultOffer)))), null, null)))
    }
}

/** Rows kept in a map, as the app's preferences keep them. */
class MemoryRows : Rows {
    private val m = HashMap<String, String>()
    override fun get(key: String) = m[key]
    override fun put(key: String, value: String?) { if (value == null) m.remove(key) else m[key] = value }
}
