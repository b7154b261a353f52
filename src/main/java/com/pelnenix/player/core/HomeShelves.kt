package com.pelnenix.player.core

import com.pelnenix.player.core.HomeOrder.CONTINUE
import com.pelnenix.player.core.HomeOrder.LIVE
import com.pelnenix.player.core.HomeOrder.RECENT

/** The Home shelves: merge the pack's office shelves with what the household derives
 *  locally from the line-up and history. A shelf the pack did not bring is derived
 *  here; a pack shelf with the same id wins. Pure from state in, shelves out. */
object HomeShelves {

    fun build(
        office: HomeAnswer?,
        lineup: List<Channel>,
        history: List<String>,
        guide: Guide?,
        nowMs: Long,
    ): List<Shelf> {
        val byId = lineup.associateBy { it.id }
        val pack = office?.shelves ?: emptyList()
        // A pack id suppresses local derivation even when that pack shelf is empty, and HomeOrder
        // then drops it, so the shelf vanishes.
        val merged = pack.map { it.id }.toSet()
        val out = mutableListOf<Shelf>()

        // History ids missing from the line-up are skipped; history order is kept and its first
        // hit feeds Continue.
        val continueCh = history.mapNotNull { byId[it] }
        if (CONTINUE !in merged && continueCh.isNotEmpty()) {
            out += Shelf(CONTINUE, "Continue Watching", listOf(channelTile(guide, nowMs, continueCh.first(), "LIVE")))
        }
        if (LIVE !in merged && lineup.isNotEmpty()) {
            out += Shelf(LIVE, "Live TV", lineup.map { channelTile(guide, nowMs, it, "LIVE") })
        }
        // Recent needs two channels because the first always goes to Continue, even when the pack
        // supplied Continue.
        if (RECENT !in merged && continueCh.size > 1) {
            out += Shelf(RECENT, "Recently Watched", continueCh.drop(1).map { channelTile(guide, nowMs, it, null) })
        }
        // The theme's shelf order ranks first, then HOUSE.
        return HomeOrder.order(pack + out, office?.theme?.shelfOrder)
    }

    /** The program on [channelId] at [nowMs], or null without a guide row. */
    private fun programOnNow(guide: Guide?, nowMs: Long, channelId: String) = guide?.row(channelId)?.programAt(nowMs)

    /**
     * Every channel tile plays the channel live; sub is empty when no program is on now.
     */
    private fun channelTile(guide: Guide?, nowMs: Long, channel: Channel, badge: String?) = Tile(
        id = channel.id,
        title = channel.name,
        subtitle = programOnNow(guide, nowMs, channel.id)?.title ?: "",
        thumb = guide?.row(channel.id)?.logo,
        badge = badge,
        press = Press.Live(channel.id),
    )
}
