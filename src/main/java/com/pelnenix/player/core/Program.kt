package com.pelnenix.player.core

/** One programme in the live guide's grid. */
data class Program(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val detail: String = "",
    /** true = this programme is marked as on air now. */
    val live: Boolean = false,
    val desc: String = "",
) {
    /**
     * Truncates: 5_400_000 ms gives 90, 119 s gives 1.
     */
    val minutes: Int get() = ((endMs - startMs) / 60_000L).toInt()
}
