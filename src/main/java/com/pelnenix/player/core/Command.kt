package com.pelnenix.player.core

/** A command the office sent at check-in. */
data class Command(val id: String, val name: String)
