package com.pelnenix.player.core

/**
 * The launcher's device-storage surface: one named, overwritable
 * slot of text. Houses no logic beyond the load/save calls its
 * callers need.
 */
interface SlotStorage {
    /** The stored text, or null when unwritten. */
    fun load(): String?
    /** Overwrite the slot. */
    fun save(text: String?)
}
