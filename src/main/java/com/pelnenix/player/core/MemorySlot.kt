/*
 * Holds one slot value in memory only; saving null clears it.
 */
package com.pelnenix.player.core

class MemorySlot : SlotStorage {
    private var v: String? = null
    override fun load() = v
    override fun save(text: String?) { v = text }
}
