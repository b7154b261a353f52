package com.pelnenix.player.core

/**
 * One cell of the TV Guide grid: either an explicit [program], or (program == null)
 * a "no program info" placeholder whose [title] falls back to the channel name.
 */
data class GridCell(
    val channel: Channel,
    val program: Program?,
    val fromMs: Long,
    val toMs: Long,
    val airing: Boolean,
) {
    /**
     * Only a null program falls back; an empty program title is shown as-is.
     */
    val title: String
        get() = program?.title ?: channel.name
}
