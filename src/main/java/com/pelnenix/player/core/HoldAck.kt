package com.pelnenix.player.core

/** Answer to a hold registration. [ok] tells whether the hold was accepted;
 *  [copyGeneration] is the generation reported back, if any. */
data class HoldAck(
    val ok: Boolean,
    val copyGeneration: Long?,
)
