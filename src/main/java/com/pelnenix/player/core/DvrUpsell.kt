package com.pelnenix.player.core

/**
 * Decided upsell actions for one capacity snapshot; a null field means omit
 * that row.
 */
data class DvrUpsell(
    val plus: DvrOffer?,       // Plus upgrade offer
    val max: DvrOffer?,        // Max upgrade offer, shown as a badge
    val convert: String?,      // conversion text (trial only)
    val pending: String?,      // text for a pending upgrade request
) {
    /** Offers to render as rows, in display order (plus, then max). */
    val offers: List<DvrOffer> get() = listOfNotNull(plus, max)
}
