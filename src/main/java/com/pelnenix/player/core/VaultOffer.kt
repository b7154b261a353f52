/*
 * Holds the Vault plan copy and parses it from JSON, filling in defaults when the object or its
 * fields are missing.
 */
package com.pelnenix.player.core

import org.json.JSONObject

/** The subscription plan copy for the Vault. */
data class VaultOffer(
    val name: String,
    val price: String,
    val blurb: String,
) {
    companion object {
        /**
         * A null object or a blank name gives "The Vault"; a missing price or blurb becomes an
         * empty string.
         */
        fun fromJson(o: JSONObject?) = VaultOffer(
            name = o?.optString("name")?.takeIf { it.isNotBlank() } ?: "The Vault",
            price = o?.optString("price").orEmpty(),
            blurb = o?.optString("blurb").orEmpty(),
        )
    }
}
