package com.pelnenix.player.core

/** Pure offer decisions from the server capacity; render whatever comes back. */
object DvrRules {

    /**
     * Decide what the portal may offer from the server capacity.
     *
     * @param pendingTier the household's pending request tier id (or null).
     * @param sentTiers tiers from `capacity.tiers`, completed by [DvrTiers.table].
     */
    fun upsell(
        cap: DvrCapacity?,
        sentTiers: List<DvrTier>,
        pendingTier: String?,
    ): DvrUpsell {
        if (cap == null) return DvrUpsell(null, null, null, null)
        val table = DvrTiers.table(sentTiers)

        // Pending text appears only for a tier not yet reached and present in the table; while it
        // shows, both offers below are withheld.
        val pending: String? =
            pendingTier
                ?.takeUnless { reached(cap, it, table) }
                ?.let { row(table, it) }
                ?.let { DvrWords.pending(it) }

        // Plus is offered only below Plus, so Plus and Max households never see it.
        val plus = if (pending == null && cap.plusVisible == true
            && cap.tier != DvrTiers.PLUS && cap.tier != DvrTiers.MAX
        ) row(table, DvrTiers.PLUS)?.let { DvrOffer(it, badge = false) } else null

        // The Max badge goes only to Plus households.
        val max = if (pending == null && cap.maxBadgeVisible == true
            && cap.tier == DvrTiers.PLUS
        ) row(table, DvrTiers.MAX)?.let { DvrOffer(it, badge = true) } else null

        // Conversion text depends only on the trial tier and ignores any pending request.
        val convert =
            if (cap.tier == DvrTiers.TRIAL) DvrWords.convert(cap, row(table, DvrTiers.BASIC))
            else null

        return DvrUpsell(plus, max, convert, pending)
    }

    private fun row(table: List<DvrTier>, id: String): DvrTier? =
        table.firstOrNull { it.id == id }

    /**
     * The tier is the household's current plan, OR the tier is not in the
     * table, OR the server capacity reaches `cap_hours(tier)`.
     */
    fun reached(
        cap: DvrCapacity,
        tierId: String,
        table: List<DvrTier> = DvrTiers.table(emptyList()),
    ): Boolean {
        if (cap.tier == tierId) return true
        // Unknown ids count as reached so stale requests clear instead of lingering.
        val need = table.firstOrNull { it.id == tierId } ?: return true
        // E.g. a pending plus (300 h) is reached once cap_hours is 300 or more.
        return cap.capHours >= need.capHours
    }
}
