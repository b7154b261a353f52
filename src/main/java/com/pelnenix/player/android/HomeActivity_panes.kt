package com.pelnenix.player.android

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.pelnenix.player.core.Channel
import com.pelnenix.player.core.DvrPending
import com.pelnenix.player.core.DvrRules
import com.pelnenix.player.core.DvrTier
import com.pelnenix.player.core.DvrTiers
import com.pelnenix.player.core.DvrWords
import com.pelnenix.player.core.Found
import com.pelnenix.player.core.LimitWords
import com.pelnenix.player.core.OfficeClient
import com.pelnenix.player.core.Press
import com.pelnenix.player.core.Rail
import com.pelnenix.player.core.RecordingsAnswer
import com.pelnenix.player.core.Search
import com.pelnenix.player.core.SearchScope
import com.pelnenix.player.core.Shelf
import com.pelnenix.player.core.SportsFold
import com.pelnenix.player.core.SportsLayout
import com.pelnenix.player.core.SportsRows
import com.pelnenix.player.core.TitleHit
import com.pelnenix.player.core.VaultAnswer

/**
 * The home screen's Recordings (DVR), Vault and Sports panes. Office answers are fetched on the
 * background thread and drawn on the main thread, and only while their pane is still the one shown.
 */

/** The words for a refused play or upgrade: the stream-limit lines, else the office's own reason. */
internal fun refusal(reply: OfficeClient.Reply?): String =
    if (reply == null) "Couldn't reach the service. Check the internet connection."
    else LimitWords.from(reply.body) { id -> TvData.lineup.firstOrNull { it.id == id }?.name ?: id } ?: DvrWords.officeReason(reply.body)
        ?: "The service didn't allow that."

/** Sends [send] when [pin] has the PIN's shape, then runs [ok] on 2xx or says the refusal. */
private fun HomeActivity.withPin(pin: String, send: () -> OfficeClient.Reply?, ok: () -> Unit) {
    if (!DvrWords.pinShape(pin)) {
        say("A PIN is 4 to 8 digits.")
        return
    }
    app.bg.post {
        val reply = send()
        onMain { if (reply?.code in 200..299) ok() else say(refusal(reply)) }
    }
}

private fun HomeActivity.pinField(): EditText = field("Household PIN") {}.apply {
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    pane.addView(this, LinearLayout.LayoutParams(kit.px(420), -2).apply { topMargin = kit.px(12) })
}

// ── Recordings ──

internal fun HomeActivity.recordingsPane() {
    heading("Recordings")
    app.bg.post {
        val answer = reads.recordings()
        onMain { if (current == Rail.RECORDINGS) drawRecordings(answer) }
    }
}

private fun HomeActivity.drawRecordings(answer: RecordingsAnswer?) {
    pane.removeAllViews()
    heading("Recordings")
    if (answer == null) {
        line("Couldn't reach the recordings service. Check the internet connection.")
        return
    }
    val cap = answer.capacity
    val pending = DvrPending(rows, prov.householdId)
    val asked = pending.get()
    val stillPending = pending.settle(cap, answer.tiers)
    // A pending upgrade that the capacity now reaches is done.
    if (asked != null && stillPending == null) DvrTiers.table(answer.tiers).firstOrNull { it.id == asked }?.let { say(DvrWords.done(it)) }
    if (cap != null) {
        line(DvrWords.plan(cap, answer.tiers))
        line(DvrWords.used(cap), kit.theme.textDim)
        val bar = LinearLayout(this).apply { setBackgroundColor(TvKit.withAlpha(kit.theme.text, 50)) }
        bar.addView(View(this).apply { setBackgroundColor(kit.theme.accent) }, LinearLayout.LayoutParams(0, -1, cap.fraction))
        bar.addView(View(this), LinearLayout.LayoutParams(0, -1, 1f - cap.fraction))
        pane.addView(bar, LinearLayout.LayoutParams(kit.px(600), kit.px(10)).apply { topMargin = kit.px(8) })
    }
    val upsell = DvrRules.upsell(cap, answer.tiers, stillPending)
    upsell.pending?.let { line(it, kit.theme.accent) }
    upsell.convert?.let { line(it) }
    upsell.offers.forEach { o -> row(DvrWords.offer(o), null) { confirmUpgrade(o.tier) } }
    for (r in answer.rows) {
        val label = if (r.state == "recording") "REC  ${r.name}" else r.name
        row(label, listOf(r.channelName, r.words).filter { it.isNotBlank() }.joinToString("  ·  ")) {
            if (r.playable) press(Press.Recording(r.id), r.name)
        }
    }
}

private fun HomeActivity.confirmUpgrade(tier: DvrTier) {
    pane.removeAllViews()
    heading(tier.name)
    DvrWords.confirm(tier).forEach { line(it) }
    val pin = pinField()
    pills(
        kit.pill("Upgrade", primary = true) {
            withPin(pin.text.toString(), { reads.upgrade(tier.id, pin.text.toString()) }) {
                DvrPending(rows, prov.householdId).set(tier.id)
                say(DvrWords.pending(tier))
                show(Rail.RECORDINGS)
            }
        },
        kit.pill("Cancel") { show(Rail.RECORDINGS) },
    )
}

// ── Vault ──

internal fun HomeActivity.vaultPane() {
    Rail.sectionShelves(TvData.home, Rail.VAULT).forEach(::shelf)
    app.bg.post {
        val answer = reads.vault()
        onMain { if (current == Rail.VAULT) drawVault(answer) }
    }
}

private fun HomeActivity.redrawVault() {
    pane.removeAllViews()
    Rail.sectionShelves(TvData.home, Rail.VAULT).forEach(::shelf)
    drawVault(TvData.vault)
}

private fun HomeActivity.drawVault(answer: VaultAnswer?) {
    if (answer == null) {
        line("Couldn't reach the Vault. Check the internet connection.")
        return
    }
    if (answer.entitled) {
        shelf(Shelf(Rail.VAULT, answer.offer.name, answer.items.map { it.tile() }))
    } else {
        heading(answer.offer.name)
        if (answer.offer.price.isNotBlank()) line(answer.offer.price, kit.theme.accent)
        if (answer.offer.blurb.isNotBlank()) line(answer.offer.blurb)
        val pin = pinField()
        pills(kit.pill("Upgrade", primary = true) {
            withPin(pin.text.toString(), { reads.vaultUpgrade(pin.text.toString()) }) { show(Rail.VAULT) }
        })
    }
    heading("ALL TITLES")
    val query = field("Search all titles") { vaultSearch(it) }.apply { setText(vaultQuery) }
    pane.addView(query, LinearLayout.LayoutParams(kit.px(600), -2))
    pills(*SearchScope.entries.map { s ->
        kit.pill(s.name.lowercase().replaceFirstChar { it.uppercase() }, primary = s == vaultScope) {
            vaultScope = s
            vaultSearch(query.text.toString())
        }
    }.toTypedArray())
    val found = vaultFound ?: return
    if (found.isEmpty()) line(Search.nothing(vaultQuery))
    for (f in found) when (f) {
        is Found.VaultHit -> row(f.item.title, Search.vaultLine(f)) { press(Press.Vault(f.item.id), f.item.title) }
        is Found.SeriesGroup -> row(f.series, Search.seriesLine(f)) {
            vaultFound = f.items.map { Found.VaultHit(it) }
            redrawVault()
        }
        is Found.TitleFound -> row(f.hit.title, Search.titleLine(f)) { titleDetails(f.hit) }
        else -> Unit
    }
}

private fun HomeActivity.vaultSearch(q: String) {
    vaultQuery = q
    val scope = vaultScope
    app.bg.post {
        val hits = reads.vaultSearch(q)
        val found = Search.mergeLive(q, TvData.vault?.items.orEmpty(), hits.orEmpty(), scope)
        onMain {
            if (current != Rail.VAULT) return@onMain
            if (hits == null) say("Couldn't reach the Vault. Check the internet connection.")
            vaultFound = found
            redrawVault()
        }
    }
}

private fun HomeActivity.titleDetails(hit: TitleHit) {
    app.bg.post {
        val meta = reads.vaultMeta(hit.type, hit.id)
        onMain {
            if (meta == null) return@onMain say("Couldn't load ${hit.title}.")
            pane.removeAllViews()
            heading(meta.title)
            if (meta.year.isNotBlank()) line(meta.year, kit.theme.textDim)
            if (meta.overview.isNotBlank()) line(meta.overview)
            meta.episodes.sortedWith(EpisodeComparator()).forEach { line("S${it.season} E${it.episode} · ${it.title}") }
            pills(kit.pill("STREAMS", primary = true) { streams(meta.type, meta.id) })
        }
    }
}

private fun HomeActivity.streams(type: String, id: String) {
    app.bg.post {
        val rows = reads.vaultStreams(type, id)
        onMain {
            if (rows == null) return@onMain say("Couldn't reach the Vault. Check the internet connection.")
            heading("STREAMS")
            for (s in rows) row(s.label, listOf(s.detail, s.size).filter { it.isNotBlank() }.joinToString("  ·  ")) {
                app.bg.post {
                    val reply = reads.vaultStreamPlay(s.row)
                    onMain { if (reply?.code in 200..299) play(Channel("vault.${s.row}", s.label)) else say(refusal(reply)) }
                }
            }
        }
    }
}

// ── Sports ──

internal fun HomeActivity.sportsPane() {
    val sports = TvData.home?.sports
    heading(SportsLayout.paneTitle(sports))
    SportsLayout.emptyLine(sports)?.let { line(it) }
    val fold = SportsFold(rows, prov.householdId)
    for (group in SportsLayout.groups(sports, fold)) {
        row(group.header, null) {
            fold.toggle(group.leagueId)
            show("sports")
        }
        if (!group.showsRows) continue
        for (game in group.games) {
            val v = SportsRows.view(game, TvData.lineup, fold, group.leagueId)
            val title = "${v.awayLine}   ${v.homeLine}" + if (v.liveChip) "   LIVE" else ""
            row(title, listOf(v.center, v.networkLine).filter { it.isNotBlank() }.joinToString("  ·  ")) {
                if (SportsRows.arm(game, v.channel) == SportsRows.PressArm.PLAY) play(v.channel!!)
                else say(SportsRows.notice(game, v.channel))
            }.contentDescription = v.talkBack
        }
    }
}
