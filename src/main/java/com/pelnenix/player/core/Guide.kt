/*
 * Builds the guide from a channel lineup and a JSON answer: each channel's programs are parsed,
 * validated and sorted, and its logo is chosen; rows then follow lineup order, groups are parsed
 * separately, and lookup by channel id goes through a map built on construction.
 */
package com.pelnenix.player.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class Guide(val rows: List<GuideRow>, val groups: List<GuideGroup> = emptyList()) {
    /**
     * With duplicate channel ids in rows, the later row wins.
     */
    private val byId = rows.associateBy { it.channel.id }
    fun row(channelId: String) = byId[channelId]
    companion object {
        /**
         * An unparseable timestamp gives null, which drops the program.
         */
        private fun ms(s: String) = runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        // lineup = 频道阵容；answer = {channels:[{id,logo,thumb,programs:[...]}], groups}.
        // 按 lineup 顺序建行；无 EPG 的频道 programs 为空；EPG 里有但 lineup 没有的 id 忽略。
        // groups 从 answer 顶层解析，缺失时为 emptyList()。
        fun build(lineup: List<Channel>, answer: JSONObject?): Guide {
            val epgById = HashMap<String, Pair<String?, List<Program>>>()
            // A null answer or a missing channels array yields rows with no programs and no logo.
            val chans = answer?.optJSONArray("channels") ?: JSONArray()
            for (i in 0 until chans.length()) {
                val o = chans.optJSONObject(i) ?: continue
                val progs = o.optJSONArray("programs") ?: JSONArray()
                // Skipped entries leave no gap, and the start-sorted result is what
                // GridWindow.cells expects when it walks programs in order.
                val programs = (0 until progs.length()).mapNotNull { j ->
                    val p = progs.optJSONObject(j) ?: return@mapNotNull null
                    val s = ms(p.optString("start")) ?: return@mapNotNull null
                    val e = ms(p.optString("end")) ?: return@mapNotNull null
                    val title = p.optString("title").trim()
                    if (e <= s || title.isEmpty()) return@mapNotNull null   // 丢掉回绕/零时长/空标题
                    // description 为空时退回 desc
                    Program(title, s, e, p.optString("detail", ""), p.optBoolean("live", false),
                        desc = p.optString("description", "").ifBlank { p.optString("desc", "") }.trim())
                }.sortedBy { it.startMs }
                // logo：优先 logo，非 http 时退回 thumb
                epgById[o.optString("id")] = Pair(
                    o.optString("logo", "").takeIf { it.startsWith("http") }
                        ?: o.optString("thumb", "").takeIf { it.startsWith("http") },
                    programs)
            }
            // When the answer repeats an id, the last entry written to epgById is the one used.
            val rows = lineup.map { c -> val t = epgById[c.id]; GuideRow(c, t?.first, t?.second ?: emptyList()) }
            val groups = GuideGroup.parseArray(answer?.optJSONArray("groups"))
            return Guide(rows, groups)
        }
    }
}
