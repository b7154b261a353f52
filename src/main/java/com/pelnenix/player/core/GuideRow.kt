package com.pelnenix.player.core

/**
 * One channel row on the guide: the [channel] with its [programs].
 * [programAt] returns the program airing at the given time, if any.
 */
data class GuideRow(val channel: Channel, val logo: String?, val programs: List<Program>) {
    /**
     * Time ranges are half-open, so at a boundary the next program is returned.
     */
    fun programAt(t: Long): Program? = programs.firstOrNull { t >= it.startMs && t < it.endMs }
}
