package com.pelnenix.player.core

// UpdatePolicy — when an update may be downloaded at all, gated on the
// surface. Pure.
object UpdatePolicy {
    // Non-touch surfaces always may; a touch build only on
    // an unmetered network.
    fun mayDownload(surface: String, unmetered: Boolean): Boolean =
        surface != Surface.TOUCH || unmetered
}
