package com.pelnenix.player.core

/** A command's outcome as reported back to the office at check-in. */
data class Ack(val id: String, val name: String, val result: String)
