package com.pelnenix.player.core

// Thin adapters exposing a guide row's channel ordering fields to GuideOrdering.
fun guideRowRank(r: GuideRow): Int? = r.channel.groupRank

/**
 * A null key makes alphaKey fall back to the channel name.
 */
fun guideRowSortKey(r: GuideRow): String? = r.channel.groupSort
