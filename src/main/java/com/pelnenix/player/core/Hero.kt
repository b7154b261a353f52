package com.pelnenix.player.core

/** One pick for the home Hero banner: art + kicker + line + source.
 *  Pointed at the same [Press] a row uses. */
data class Hero(
    /** Small brand line, e.g. the format ("MOVIE") + "CONTINUE WATCHING". */
    val kicker: String,
    /** The program's or channel's name. */
    val title: String,
    /** Rich-line text: position line or the on-now program and its time window. */
    val line: String,
    /** Supporting source line, e.g. "Continue Watching" or "Live TV". */
    val source: String,
    /** Poster art URL. */
    val poster: String?,
    /** Wide banner art URL. */
    val picture: String?,
    /** The press — the same [Press] sealed union the rows use. */
    val press: Press?,
    /** The resolved live channel for a recently-watched live pick (null for every other Hero). */
    val channel: Channel? = null,
    /** The guide's now-showing program on [channel], if known. */
    val program: Program? = null,
    /** The resolved tile for Continue Watching heroes. */
    val tile: Tile? = null,
)
