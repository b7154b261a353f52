/*
 * Three migration outcomes: success with provisioning, refusal with a reason, or unreachable with
 * an explanation.
 */
package com.pelnenix.player.core

sealed class MigrateResult {
    data class Ok(val provisioning: Provisioning) : MigrateResult()
    data class Refused(val reason: String) : MigrateResult()
    data class Unreachable(val why: String) : MigrateResult()
}
