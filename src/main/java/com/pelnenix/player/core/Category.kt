package com.pelnenix.player.core

/**
 * A named group of channels the boards filter by.
 *
 * [title] is the display name; [channelIds] are the member channels.
 */
data class Category(
    val id: String,
    val title: String,
    val channelIds: List<String>,
)
