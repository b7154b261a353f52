package com.pelnenix.player.core

/** One entry of the rail. */
data class RailItem(
    val id: String,
    val label: String,
    val icon: String,
    val bottom: Boolean = false,
    val badge: String? = null,
)
