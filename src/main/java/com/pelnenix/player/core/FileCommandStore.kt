package com.pelnenix.player.core

import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed command store: atomic write-then-rename. Commands are tracked from
 * dispatch until they have been server-acked; acked records are pruned once the
 * store grows past 50 entries. An `executing` entry found at startup is resolved
 * through [UpdateAck] against the running version, or else marked interrupted.
 */
class FileCommandStore(private val file: File, private val runningVersionCode: Int = 0) : CommandStore {

    private data class Entry(val id: String, val name: String, var state: String, var result: String, val startedVc: Int)

    // Everything tracked: "executing"/"done" kept until the server acks, then flagged "acked".
    private val entries = mutableListOf<Entry>()

    init {
        load()
        // Unacked entries may get their real result from UpdateAck given the
        // version that started them and the running one; anything still
        // executing after that was interrupted.
        var changed = false
        for (e in entries) {
            if (e.state == "acked") continue
            // A null or unchanged result from UpdateAck leaves the entry as it was.
            UpdateAck.resolve(e.name, e.state, e.result, e.startedVc, runningVersionCode)?.let { resolved ->
                if (resolved != e.result) { e.state = "done"; e.result = resolved; changed = true }
            }
            // Anything still executing after resolution never finished, so it is closed out as
            // interrupted.
            if (e.state == "executing") { e.state = "done"; e.result = "interrupted"; changed = true }
        }
        if (changed) save()
    }

    /** Destroy every trace of queue state. */
    @Synchronized
    fun wipe() {
        entries.clear()
        file.delete()
        // A leftover temp file from an interrupted save is removed as well.
        File(file.parentFile, file.name + ".tmp").delete()
    }

    /** True when any persisted queue state exists. */
    fun holdsAnything(): Boolean = file.exists()

    @Synchronized override fun isKnown(id: String) = entries.any { it.id == id }

    @Synchronized override fun markExecuting(cmd: Command) {
        entries.add(Entry(cmd.id, cmd.name, "executing", "", runningVersionCode))
        save()
    }

    @Synchronized override fun markDone(id: String, result: String) {
        entries.find { it.id == id }?.let { it.state = "done"; it.result = result }
        save()
    }

    @Synchronized override fun unacked(): List<Ack> =
        entries.filter { it.state == "done" }.map { Ack(it.id, it.name, it.result) }

    @Synchronized override fun markAcked(ids: Collection<String>) {
        var dirty = false
        // Only "done" entries become acked; ids still executing are ignored.
        for (e in entries) if (e.state == "done" && e.id in ids) { e.state = "acked"; dirty = true }
        if (dirty) save()
    }

    @Synchronized override fun lastExecutedId(): String? = entries.lastOrNull()?.id

    private fun load() {
        if (!file.exists()) return
        // A missing or unparsable file, or one without "commands", starts the store empty.
        val arr = runCatching { JSONObject(file.readText()).getJSONArray("commands") }.getOrNull() ?: return
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            entries += Entry(o.getString("id"), o.optString("name"), o.optString("state"), o.optString("result"), o.optInt("vc", 0))
        }
    }

    private fun save() {
        // Bound growth: drop the oldest already-acknowledged records first.
        while (entries.size > 50) {
            // Only acked records are dropped, oldest first; with none acked the store may exceed
            // 50. For example, 60 entries with 5 acked leaves 55.
            val acked = entries.indexOfFirst { it.state == "acked" }
            if (acked < 0) break
            entries.removeAt(acked)
        }
        val arr = JSONArray()
        for (e in entries) arr.put(JSONObject().put("id", e.id).put("name", e.name).put("state", e.state).put("result", e.result).put("vc", e.startedVc))
        val data = JSONObject().put("commands", arr).toString()
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        // The data is synced to disk before the rename, so the rename never exposes a partly
        // written file after a crash or power loss.
        FileOutputStream(tmp).use { it.write(data.toByteArray()); it.fd.sync() }
        if (!tmp.renameTo(file)) error("command store: rename failed")
    }
}
