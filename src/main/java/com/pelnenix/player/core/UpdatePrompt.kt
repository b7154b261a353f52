package com.pelnenix.player.core

// UpdatePrompt — when a staged update earns a prompt, and its wording.
object UpdatePrompt {
    /**
     * Fixed prompt wording. A dismissal silences only that staged version, so a higher one is
     * offered again.
     */
    const val TITLE = "An update is ready"
    const val BODY = "A new version of Infinite is ready to install. It takes about a minute, and the app restarts when it is done."
    const val INSTALL = "Install"
    const val LATER = "Later"

    // Only for a staged version above the installed one,
    // never over a person watching, and once per version.
    fun shouldOffer(stagedVersion: Int, currentVersion: Int, watching: Boolean, dismissedVersion: Int): Boolean =
        stagedVersion > currentVersion && !watching && dismissedVersion != stagedVersion
}
