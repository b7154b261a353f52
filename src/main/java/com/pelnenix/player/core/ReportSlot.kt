/*
 * Keeps at most one pending JSON event in SlotStorage, wrapped together with an attempt counter
 * that trySend reads and updates.
 */
package com.pelnenix.player.core

import org.json.JSONObject

/**
 * 「单槽最新覆盖」上报队列：只保留一条待送事件——新事件覆盖旧的；发送失败重试 1 次
 * 后直接丢弃；坏数据直接丢弃。
 */
class ReportSlot(
    /** 槽位名。 */
    val kind: String,
    private val storage: SlotStorage,
) {
    /**
     * Overwrites any pending event and resets its attempt count to 0.
     */
    fun offer(body: JSONObject) {
        storage.save(JSONObject().put("attempts", 0).put("body", body).toString())
    }

    fun hasPending(): Boolean = storage.load() != null

    /** 丢弃整个槽位。 */
    fun drop() = storage.save(null)

    /** 投递待送事件：成功或重试尽了都丢弃；返回本次是否送达。 */
    fun trySend(send: (JSONObject) -> Boolean): Boolean {
        val text = storage.load() ?: return false
        val entry = runCatching { JSONObject(text) }.getOrNull()
        if (entry == null) {
            storage.save(null)   // 坏数据直接丢弃
            return false
        }
        // A send that throws, or an entry with no body, counts as a failure.
        val ok = runCatching { send(entry.getJSONObject("body")) }.getOrDefault(false)
        // For example, a first failure stores attempts 1, and a second failure reaches 2, which
        // clears the slot.
        val attempts = entry.optInt("attempts", 0) + 1
        if (ok || attempts >= 2) storage.save(null)       // 成功 / 第二次还失败：丢
        else storage.save(entry.put("attempts", attempts).toString())  // 失败：留作重试
        return ok
    }
}
