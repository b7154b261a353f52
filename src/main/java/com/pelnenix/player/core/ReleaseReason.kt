/*
 * Lists why a player was released: an explicit stop or a long pause.
 */
package com.pelnenix.player.core

enum class ReleaseReason { STOPPED, LONG_PAUSE }
