/*
 * Checks settings read through SettingsRows with their defaults, clamps and fallbacks, and lenient
 * theme colour parsing. It also checks the sports rules that tie games to channels, word their
 * notices and order and fold leagues.
 */
package com.pelnenix.player.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsSportsRulesTest {
    @Test fun settingsReadDefaultsStoredValuesAndFallbacks() {
        val rows = SettingsRows(MemoryRows(), "hh")
        assertEquals(15_000L, SettingsBehaviour.seekStepMs(rows))
        assertEquals(HomeView.SHELVES, SettingsBehaviour.guideDefaultView(rows))
        val stepper = SettingsRegistry.byId(SettingsRegistry.ID_SEEK_STEP_S)!!.control as Control.Stepper
        // The stepper clamps: 58 plus one step stops at 60, and 5 minus one step stays at 5.
        assertEquals(60, stepValue(stepper, 58, 1))
        assertEquals(5, stepValue(stepper, 5, -1))
        applyPick(rows, SettingsRegistry.ID_SEEK_STEP_S, Value.num(0))
        // A stored 0 is not a usable step, so the 15_000 ms default comes back.
        assertEquals(15_000L, SettingsBehaviour.seekStepMs(rows))
        applyPick(rows, SettingsRegistry.ID_CAPTIONS_FORCED_ONLY, Value.bool(false))
        assertEquals(false, SettingsBehaviour.captionsForcedOnly(rows))
        applyPick(rows, SettingsRegistry.ID_SCREEN_PIXEL_SHIFT_MODE, Value.choice("Slow"))
        assertEquals(60_000L to 60_000L, SettingsBehaviour.pauseShift(rows))
        applyPick(rows, SettingsRegistry.ID_DVR_PRE_PAD_S, Value.num(-30))
        // A negative pre-pad is clamped to 0.
        assertEquals(SettingsBehaviour.Pad(0, 0), SettingsBehaviour.pad(rows))
        assertEquals(null, SettingsBehaviour.languageToIso639("Original"))
        // With a text default, the stored string decodes as a Choice.
        assertEquals(Value.Choice("42"), Value.decode("42", Value.text("")))
        // Rows are keyed setting:<id>:<household>, and live returns the stored 1 without the
        // stepper's clamp.
        assertEquals(Value.Num(1), SettingsRows(MemoryRows().apply { put("setting:${SettingsRegistry.ID_SEEK_STEP_S}:hh", "1") }, "hh")
            .live(SettingsRegistry.ID_SEEK_STEP_S))
    }

    @Test fun themesDecodeLeniently() {
        val pack = ThemePack.fromJson(JSONObject("""{"id":"m","colors":{"background":"#102030","accent":"#FFF","text":"#80FFFFFF"}}"""))!!
        // Six hex digits get full alpha 0xFF, and eight digits keep their own alpha 0x80. The
        // three-digit #FFF is not accepted, so the default accent stays.
        assertEquals(0xFF102030.toInt(), pack.background)
        assertEquals(ThemePack.DEFAULT.accent, pack.accent)
        assertEquals(0x80FFFFFF.toInt(), pack.text)
        assertEquals(pack, ThemePack.fromJson(pack.toJson()))
        // A pack without an id is refused.
        assertNull(ThemePack.fromJson(JSONObject("""{"colors":{}}""")))
    }

    private val lineup = listOf(Channel("asn", "Arena Sports", network = "ASN"), Channel("bulls", "Bulls TV"), Channel("b2", "Bulls Plus"))
    private fun game(json: String) = GameRow.fromJson(JSONObject(json))!!

    @Test fun gamesMapToChannelsByHintNetworkThenAnUnambiguousName() {
        assertEquals("asn", SportsMapping.channelFor(game("""{"id":"1","channel_hint":"asn","network":"x"}"""), lineup)!!.id)
        // The hint gone matches nothing, so the network, trimmed and matched without case, picks
        // asn.
        assertEquals("asn", SportsMapping.channelFor(game("""{"id":"2","channel_hint":"gone","network":" asn "}"""), lineup)!!.id)
        // Bulls matches both Bulls TV and Bulls Plus, so no channel is chosen. Without Bulls Plus,
        // the word TV picks bulls alone.
        assertNull(SportsMapping.channelFor(game("""{"id":"3","home":{"name":"Bulls"}}"""), lineup))
        assertEquals("bulls", SportsMapping.channelFor(game("""{"id":"4","home":{"name":"TV"}}"""), lineup.take(2))!!.id)
        assertEquals("b2", SportsMapping.channelFor(game("""{"id":"7","away":{"name":"Bulls Plus"}}"""), lineup.drop(1))!!.id)
        val pre = game("""{"id":"5","status":"pre","status_detail":"8 PM","home":{"name":"Knicks"},"away":{"name":"Heat","score":3}}""")
        assertEquals(SportsRows.PressArm.NOTICE_SCORE_ONLY, SportsRows.arm(pre, null))
        assertEquals("Heat 3 — Knicks — — 8 PM", SportsRows.notice(pre, null))
        assertEquals(SportsRows.PressArm.NOTICE_ON_CHANNEL, SportsRows.arm(game("""{"id":"6","status":"in"}"""), null))
    }

    @Test fun leaguesSortLiveFirstAndKeepEachGameOnce() {
        val answer = SportsAnswer.fromJson(JSONObject("""{"leagues":[
            {"id":"a","title":"A","games":[{"id":"post","status":"post","end_epoch_ms":5},{"id":"pre2","status":"pre","start_epoch_ms":9},
              {"id":"in","status":"in","home":{"name":"H","score":0}},{"id":"pre1","status":"pre","start_epoch_ms":3}]},
            {"id":"b","title":"B","games":[{"id":"in"}]},{"id":"c","title":"","games":[{"id":"x"}]}]}"""))!!
        // League c has a blank title and b holds only a game already in a, so only a remains.
        assertEquals(listOf("a"), answer.leagues.map { it.id })
        val fold = SportsFold(MemoryRows(), "hh")
        val group = SportsLayout.groups(answer, fold).single()
        // Live games come first, then upcoming ones by start, 3 before 9, then finished ones.
        assertEquals(listOf("in", "pre1", "pre2", "post"), group.games.map { it.id })
        assertEquals("A · 4 games · 1 live", group.header)
        fold.toggle("a")
        // Toggling the fold for a hides its rows.
        assertEquals(false, SportsLayout.groups(answer, fold).single().showsRows)
        assertEquals(SportsLayout.EMPTY_GAMES, SportsLayout.emptyLine(SportsAnswer(null, emptyList())))
        assertEquals(false, SportsGuideTab.present(answer, tabEnabled = false))
    }
}
