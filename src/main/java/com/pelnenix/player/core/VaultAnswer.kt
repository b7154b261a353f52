package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Vault section: whether this household holds the Vault, what its owner
 * could still buy, and the browsable library.
 */
data class VaultAnswer(
    val entitled: Boolean,
    val offer: VaultOffer,
    val items: List<VaultItem>,
) {
    companion object {
        /**
         * Missing fields degrade rather than fail: entitled becomes false, the offer uses its
         * defaults, and non-object or unusable items are dropped.
         */
        fun fromJson(o: JSONObject) = VaultAnswer(
            entitled = o.optBoolean("entitled"),
            offer = VaultOffer.fromJson(o.optJSONObject("offer")),
            items = o.optJSONArray("items")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(VaultItem::fromJson) }
            }.orEmpty(),
        )
    }
}
