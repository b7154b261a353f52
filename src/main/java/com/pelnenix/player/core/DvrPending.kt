package com.pelnenix.player.core

/**
 * Pending upgrade for ONE household, stored in [rows] under the key
 * `dvr_pending:<householdId>`, so one household never sees the pending
 * state written for another.
 */
class DvrPending(
    private val rows: Rows,
    private val householdId: String,
) {
    private val key get() = "dvr_pending:$householdId"

    /** The pending requested tier id, or null. */
    fun get(): String? = rows.get(key)?.takeIf { it.isNotBlank() }

    fun set(tierId: String) {
        rows.put(key, tierId)
    }

    fun clear() {
        rows.put(key, null)
    }

    /**
     * Once the server capacity already reaches the requested tier, the marker
     * self-clears (returns null).
     */
    fun settle(cap: DvrCapacity?, sentTiers: List<DvrTier>): String? {
        val pending = get() ?: return null
        // Without a capacity nothing can be checked, so the marker is kept; an id absent from the
        // table counts as reached and is cleared.
        if (cap != null && DvrRules.reached(cap, pending, DvrTiers.table(sentTiers))) {
            clear()
            return null
        }
        return pending
    }
}
