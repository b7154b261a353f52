package com.pelnenix.player.core

/**
 * UI-ready upsell decision for the screens that show one.
 */
data class DvrOffer(
    val tier: DvrTier,
    val badge: Boolean,        // Max offer rendered as a badge
)
