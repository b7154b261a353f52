/*
 * Splits guide rows into buckets by channel group, sorts each bucket, and lists the non-empty
 * groups to show. A remembered or default group's rows are then returned for the view, optionally
 * preceded by another group's rows. defaultGroupId and rowsForView both read the Buckets that
 * order builds.
 */
package com.pelnenix.player.core

import java.util.Locale

object GuideOrdering {
    const val OTHER_ID = "__other__"
    const val OTHER_TITLE = "Other"
    private val ARTICLES = Regex("^(the|a|an)\\s+")
    private val LEAD_DIGITS = Regex("^\\d+\\s+")

    internal fun alphaKey(ch: Channel, sortKey: String?): String {
        val raw = (sortKey ?: ch.name).trim().lowercase(Locale.US)
        // Leading digits are stripped before articles, so "2 The News" becomes "news". If nothing
        // remains, the trimmed, lowercased raw text is used.
        val k = ARTICLES.replace(LEAD_DIGITS.replace(raw, ""), "").trim()
        return k.ifBlank { raw }
    }

    private fun sortBucket(rows: List<GuideRow>): List<GuideRow> =
        if (rows.any { guideRowRank(it) != null })
            rows.sortedWith(
                compareBy({ guideRowRank(it) ?: Int.MAX_VALUE },
                    { alphaKey(it.channel, guideRowSortKey(it)) },
                    { it.channel.name.lowercase(Locale.US) }, { it.channel.id }),
            )
        else
            rows.sortedWith(
                compareBy({ alphaKey(it.channel, guideRowSortKey(it)) },
                    { it.channel.name.lowercase(Locale.US) }, { it.channel.id }),
            )

    fun order(rows: List<GuideRow>, groups: List<GuideGroup>): Buckets {
        // Rows with a null or blank group go to the OTHER_ID bucket.
        val byId = rows.groupBy { it.channel.group?.takeIf { v -> v.isNotBlank() } ?: OTHER_ID }
        val sorted = byId.mapValues { (_, b) -> sortBucket(b) }
        // Groups with no rows are dropped, and a non-empty Other group is appended last.
        val shown = groups.sortedBy { it.order }.filter { (sorted[it.id] ?: emptyList()).isNotEmpty() }
        val final = shown.toMutableList()
        if ((sorted[OTHER_ID] ?: emptyList()).isNotEmpty())
            final += GuideGroup(OTHER_ID, OTHER_TITLE, Int.MAX_VALUE, false, null)
        return Buckets(final, sorted, (sorted[OTHER_ID] ?: emptyList()).size)
    }

    /**
     * Picks the remembered id if it is still shown, then the first default group, then the first
     * shown group. Returns null when nothing is shown.
     */
    fun defaultGroupId(buckets: Buckets, remembered: String?): String? =
        remembered?.takeIf { rem -> buckets.shownGroups.any { it.id == rem } }
            ?: buckets.shownGroups.firstOrNull { it.default }?.id
            ?: buckets.shownGroups.firstOrNull()?.id

    fun ordered(rows: List<GuideRow>, groups: List<GuideGroup>, current: String?): List<GuideRow> {
        val b = order(rows, groups)
        return when {
            current != null && b.shownGroups.any { it.id == current } -> rowsForView(b, current)
            else -> defaultGroupId(b, null)?.let { rowsForView(b, it) } ?: emptyList()
        }
    }

    internal fun rowsForView(b: Buckets, active: String): List<GuideRow> {
        var out = b.byGroup[active] ?: emptyList()
        val n = b.shownGroups.firstOrNull { it.id == active }?.prepend
        // A group that names itself as its own prepend is skipped, so its rows are not doubled.
        if (n != null && n != active) {
            val top = b.byGroup[n] ?: emptyList()
            if (top.isNotEmpty()) out = top + out
        }
        return out
    }

    data class Buckets(
        val shownGroups: List<GuideGroup>,
        val byGroup: Map<String, List<GuideRow>>,
        val otherCount: Int,
    ) {
        /**
         * A null id reads the Other bucket.
         */
        fun rowsFor(groupId: String?): List<GuideRow> = byGroup[groupId ?: OTHER_ID] ?: emptyList()
    }
}
