package com.pelnenix.player.core

// Which UI surface this build is.
object Surface {
    /**
     * The three surface values; CLASS below is fixed to TV.
     */
    const val TV = "tv"
    const val TOUCH = "touch"
    const val WEB = "web"

    // The surface of this build.
    val CLASS: String = TV
}
