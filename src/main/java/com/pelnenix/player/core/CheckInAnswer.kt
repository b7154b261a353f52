package com.pelnenix.player.core

/** What a check-in returned. */
data class CheckInAnswer(
    val commands: List<Command>,
    /** Whether the provisioning changed. */
    val provisioningChanged: Boolean,
    /** A newer build is available. */
    val updateAvailable: Boolean,
)
