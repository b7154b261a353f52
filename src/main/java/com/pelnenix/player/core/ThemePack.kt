package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

// A UI colour palette. Colours travel as "#AARRGGBB" and are decoded
// defensively: a malformed colour falls back to the house colour instead
// of breaking the UI. Pure org.json, no Android types.
data class ThemePack(
    val id: String,
    val name: String,
    val background: Int,
    val surface: Int,
    val surfaceFocus: Int,
    val accent: Int,
    val text: Int,
    val textDim: Int,
    val live: Int,
    val backdrop: String? = null,        // URL, already scheme-allowlisted
    val shelfOrder: List<String>? = null,
) {
    // Round-trip shape for storage; fromJson reads it back.
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("colors", JSONObject()
            .put("background", hex(background))
            .put("surface", hex(surface))
            .put("surface_focus", hex(surfaceFocus))
            .put("accent", hex(accent))
            .put("text", hex(text))
            .put("text_dim", hex(textDim))
            .put("live", hex(live)))
        .also { o ->
            backdrop?.let { o.put("backdrop", it) }
            // A null order is omitted, while an empty list is written as [] and reads back empty.
            shelfOrder?.let { o.put("shelf_order", JSONArray(it)) }
        }

    companion object {
        // The house fallback palette.
        val DEFAULT = ThemePack(
            id = "house", name = "House",
            background = 0xFF111318.toInt(),
            surface = 0xFF262830.toInt(),
            surfaceFocus = 0xFF29364D.toInt(),
            accent = 0xFF8CBAFF.toInt(),
            text = 0xFFE3E5EC.toInt(),
            textDim = 0xFF9AA0AE.toInt(),
            live = 0xFFEF4444.toInt(),
        )

        // "#RRGGBB" (made opaque) or "#AARRGGBB" → ARGB int.
        // Strict hex: anything else is null (caller substitutes house colour).
        private fun color(s: String?): Int? {
            if (s == null || !s.startsWith("#")) return null
            val hex = s.substring(1)
            // Only exactly 6 or 8 hex digits pass; "#FFF" shorthand is rejected.
            if (!hex.matches(Regex("^[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$"))) return null
            // Six digits get full alpha ORed in: "#112233" becomes 0xFF112233. toInt keeps the low
            // 32 bits, so alpha 0x80 or above gives a negative Int, as in DEFAULT.
            val v = (hex.toLong(16)).let { if (hex.length == 6) it or 0xFF_000000L else it }
            return v.toInt()
        }

        /**
         * Always eight digits including alpha, negative Ints as their two's-complement bits, so
         * color() reads the output back unchanged.
         */
        private fun hex(c: Int): String = String.format(Locale.ROOT, "#%08X", c)

        // Lenient by design: missing or malformed colours yield house colours;
        // a missing or blank pack id yields null.
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject?): ThemePack? {
            if (o == null) return null
            // A blank or missing id returns null from fromJson itself, not just from the lambda.
            val id = o.optString("id").ifBlank { return null }
            val c = o.optJSONObject("colors") ?: JSONObject()
            val d = DEFAULT
            fun pick(key: String, dflt: Int) = color(c.optString(key, "").ifBlank { null }) ?: dflt
            // This is the one strict step: an entry getString rejects throws JSONException instead
            // of falling back.
            val order = o.optJSONArray("shelf_order")?.let {
                (0 until it.length()).map { i -> it.getString(i) }
            }
            // Only http(s) backdrops are kept.
            val backdrop = o.optString("backdrop", "")
                    .takeIf { it.startsWith("https://") || it.startsWith("http://") }
            return ThemePack(
                id = id,
                name = o.optString("name", id),
                background = pick("background", d.background),
                surface = pick("surface", d.surface),
                surfaceFocus = pick("surface_focus", d.surfaceFocus),
                accent = pick("accent", d.accent),
                text = pick("text", d.text),
                textDim = pick("text_dim", d.textDim),
                live = pick("live", d.live),
                backdrop = backdrop,
                shelfOrder = order,
            )
        }
    }
}
