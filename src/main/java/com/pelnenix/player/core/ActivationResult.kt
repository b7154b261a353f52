package com.pelnenix.player.core

/**
 * Sealed, so a when over the three outcomes needs no else branch.
 */
sealed class ActivationResult {
    data class Ok(val provisioning: Provisioning) : ActivationResult()
    data class Refused(val reason: String) : ActivationResult()
    data class Unreachable(val why: String) : ActivationResult()
}
