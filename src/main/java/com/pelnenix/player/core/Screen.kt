/*
 * Models player screen states as a sealed hierarchy; every state except Idle carries its channel,
 * and the retry, error, release and terminated states add an error name or release reason.
 */
package com.pelnenix.player.core

sealed class Screen {
    object Idle : Screen()
    data class Tuning(val channel: Channel) : Screen()
    data class Playing(val channel: Channel) : Screen()
    data class Paused(val channel: Channel) : Screen()
    data class Retrying(val channel: Channel, val after: ErrorName) : Screen()
    data class Error(val channel: Channel, val name: ErrorName) : Screen()
    data class Ended(val channel: Channel) : Screen()
    data class Released(val channel: Channel, val why: ReleaseReason) : Screen()
    data class Terminated(val channel: Channel, val name: ErrorName) : Screen()
}
