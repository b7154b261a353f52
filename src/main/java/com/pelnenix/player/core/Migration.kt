/*
 * Holds the migration timeout of 10000 milliseconds, which is ten seconds.
 */
package com.pelnenix.player.core

object Migration {
    const val TIMEOUT_MS = 10000L
}
