/*
 * Turns an error response body into a user-facing message for when every household stream is busy.
 * It returns null for a null or unparseable body, or for any other error. It builds a headline
 * from the allowance, then lists the current occupants, read either from structured entries or by
 * regex over legacy strings. The list is appended only if at least one occupant was found.
 */
package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * all_streams_in_use: build the named overlap lines, with [channelName] mapping
 * the received channel ids to display names.
 *
 * Prefers the named [slot_named] array; falls back to the legacy [slot_users]
 * string list, skipping entries riding free. If no line remains, names no device.
 */
object LimitWords {
    fun from(body: String?, channelName: (String) -> String): String? {
        val j = body?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        if (j.optString("error") != "all_streams_in_use") return null
        val allowance = j.optInt("allowance", 0)
        val lines = mutableListOf<String>()
        val named = j.optJSONArray("slot_named")
        // An empty slot_named array counts as absent, so the legacy slot_users list is read
        // instead.
        if (named != null && named.length() > 0) {
            for (i in 0 until named.length()) {
                val so = named.optJSONObject(i) ?: continue
                val device = so.optString("device_name").ifBlank { "Another device" }
                val surface = so.optString("surface").ifBlank { null }
                val channel = channelName(so.optString("channel"))
                // Recording entries ignore device and surface, so kind "recording" with channel
                // "7" becomes "A recording — on " followed by channelName("7").
                lines += if (so.optString("kind") == "recording") {
                    "A recording — on $channel"
                } else {
                    "$device${surface?.let { " ($it)" } ?: ""} — watching $channel"
                }
            }
        } else {
            val strings = j.optJSONArray("slot_users") ?: JSONArray()
            val watching = Regex("^watching (\\S+)")
            val recording = Regex("^recording \\S+ on (\\S+)")
            for (i in 0 until strings.length()) {
                val s = strings.optString(i)
                if (s.contains("riding: free")) continue
                // The let returns Unit after a watching match, so the elvis tries the recording
                // pattern only when there was no watching prefix; strings matching neither add
                // nothing.
                watching.find(s)?.let {
                    lines += "A device in your home — watching ${channelName(it.groupValues[1])}"
                    return@let
                } ?: recording.find(s)?.let { lines += "A recording — on ${channelName(it.groupValues[1])}" }
            }
        }
        // A missing or zero allowance gives the generic wording, while allowance 3 gives "All 3 of
        // your household's streams are in use."
        val head = if (allowance > 0)
            "All $allowance of your household's streams are in use." else
            "All of your household's streams are in use."
        return if (lines.isNotEmpty())
            head + "\nStop one of these to watch here:\n" + lines.joinToString("\n")
        else head
    }
}
