package com.pelnenix.player.android

import com.pelnenix.player.core.SlotStorage

import java.io.File

/** Persists a slot's text in a single file; saving null deletes the file. */
class FileSlot(private val file: File) : SlotStorage {
    override fun save(text: String?) {
        // Null removes the file so that load() returns null. The result of delete() is ignored.
        if (text == null) { file.delete(); return }
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    override fun load(): String? = if (file.exists()) file.readText() else null
}
