/*
 * Parses a groups array and a channels object into a GuideMembership, mapping each channel key to
 * its group, rank and sort key.
 */
package com.pelnenix.player.core

import org.json.JSONObject

/** 把分区 JSON 解析成 GuideMembership。
 *  - 校验 group_id（^[a-z0-9_-]{1,32}$）且须在 groups[] 中；非法/缺失 → 未分区（groupId = null）。
 *  - channels 里 value 为 {group_id, group_rank, group_sort}，各字段可缺省。
 */
object GuideGroupsParse {
    private val SAFE = Regex("^[a-z0-9_-]{1,32}$")
    fun parseMembership(raw: JSONObject): GuideMembership {
        // sortedBy is stable, so groups with equal order keep their array order.
        val groups = GuideGroup.parseArray(raw.optJSONArray("groups"))
            .sortedBy { it.order }
        val groupIds = groups.map { it.id }.toSet()
        val channels = raw.optJSONObject("channels") ?: JSONObject()
        val byId = HashMap<String, ChannelMembership>(channels.length())
        // Every non-blank key with an object value gets an entry, even when its group resolves to
        // null.
        channels.keys().forEach { key ->
            if (key.isNullOrBlank()) return@forEach
            val mObj = channels.optJSONObject(key) ?: return@forEach
            val rawGroupId = mObj.optString("group_id", "").trim()
            // 空串、非法或不在 groups[] → groupId = null（未分区）
            val gid = rawGroupId.takeIf { it.isNotEmpty() && SAFE.matches(it) && it in groupIds }
            byId[key] = ChannelMembership(
                channelId = key,
                group = gid,
                rank = if (mObj.has("group_rank") && !mObj.isNull("group_rank")) mObj.optInt("group_rank") else null,
                sortKey = if (mObj.has("group_sort") && !mObj.isNull("group_sort")) mObj.optString("group_sort", "").trim().ifBlank { null } else null,
            )
        }
        return GuideMembership(groups = groups, byChannel = byId)
    }
}
