package com.pelnenix.player.core

/** The command vocabulary; an unknown name runs as a no-op result. */
object CommandNames {
    const val CAPTURE_SCREEN = "capture_screen"
    const val CLEAR_CACHE = "clear_cache"
    const val RESTART_APP = "restart_app"
    const val RESYNC = "resync"
    const val APPLY_UPDATE = "apply_update"
    const val DEPROVISION = "deprovision"

    /**
     * The executor dispatches on the constants themselves, not on this set.
     */
    val ALL = setOf(
        RESTART_APP, APPLY_UPDATE, RESYNC, CLEAR_CACHE, CAPTURE_SCREEN, DEPROVISION,
    )
}
