/*
 * An incident reporter that ignores every report, whatever its arguments.
 */
package com.pelnenix.player.core

object NoopIncidentReporter : IncidentReporter {
    override fun report(channel: Channel, name: ErrorName, liveInstanceCount: Int, releaseConfirmed: Boolean, msSinceTune: Long) = Unit
}
