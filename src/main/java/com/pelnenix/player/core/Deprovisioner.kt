package com.pelnenix.player.core

/**
 * Removes this terminal's identity: first tries to transmit the final acks,
 * then wipes everything it holds. The outcome is proven by reading the
 * storage back before and after the wipe.
 *
 * The storage and the ack transport are injected.
 */
class Deprovisioner(
    private val identity: LocalIdentity,
    private val sendFinalAcks: (List<Ack>) -> Boolean,
) {
    /**
     * holdsNothing is also true when after is empty.
     */
    data class Outcome(
        /** Whether the final acks were delivered before wiping. */
        val finalAckDelivered: Boolean,
        val before: Map<String, Boolean>,
        val after: Map<String, Boolean>,
    ) {
        /** "Nothing left behind": every kind of stored fact read back absent. */
        val holdsNothing: Boolean get() = after.values.none { it }
    }

    /**
     * @param finalAcks the acks to transmit. A transport failure counts as
     *   not delivered; the wipe happens either way.
     */
    fun run(finalAcks: List<Ack>): Outcome {
        // Read before sending or wiping, so the snapshot shows what was held beforehand.
        val before = identity.readBack()
        // Any exception from the transport becomes false, so the wipe below always runs.
        val delivered = runCatching { sendFinalAcks(finalAcks) }.getOrDefault(false)
        identity.wipe()
        return Outcome(
            finalAckDelivered = delivered,
            before = before,
            after = identity.readBack(),
        )
    }
}
