package com.pelnenix.player.core

/**
 * Recovery target after a drop/stall. Vault (`vault.*`) and recordings (`rec.*`) resume from the
 * saved position; every other channel jumps to the live edge.
 */
fun recoveryTargetFor(ch: Channel): RecoveryTarget =
    if (ch.id.startsWith("vault.") || ch.id.startsWith("rec.")) RecoveryTarget.PRESERVE_POSITION
    else RecoveryTarget.LIVE_EDGE
