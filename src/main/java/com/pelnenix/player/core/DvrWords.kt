/*
 * Turns DVR capacity, tier and offer data into the English strings shown to viewers. It also
 * checks a PIN's shape and pulls readable refusal text out of a JSON body. Every figure taken from
 * a DvrCapacity passes through hours(), so those figures share one rounding and format, while tier
 * hours are printed as they come.
 */
package com.pelnenix.player.core

import java.util.Locale
import org.json.JSONObject

object DvrWords {
    /**
     * Rounds to tenths, then prints whole values with no decimal: 2.96 becomes 3.0 and prints "3",
     * while 2.44 prints "2.4". Locale.US keeps the dot as the separator.
     */
    fun hours(h: Double): String { val r = Math.round(h * 10) / 10.0
        return if (r == kotlin.math.floor(r)) String.format(Locale.US, "%d", r.toLong()) else String.format(Locale.US, "%.1f", r) }

    /**
     * The plural check compares the formatted cap, so a cap of 1.04 rounds to "1" and reads
     * "hour".
     */
    fun used(c: DvrCapacity): String = "${hours(c.usedHours)} of ${hours(c.capHours)} hour${if (hours(c.capHours)=="1") "" else "s"} used"

    fun plan(c: DvrCapacity, sentTiers: List<DvrTier>): String {
        // Finds the capacity's tier id among the table built from the sent tiers. With no match,
        // the raw id is shown capitalised, so "premium" becomes "Premium".
        val entry = DvrTiers.table(sentTiers).firstOrNull { it.id == c.tier }
        val name = entry?.name ?: (c.tier.replaceFirstChar { it.uppercase() })
        // Only a matched "basic" entry gets " DVR" appended; an unmatched id named "basic" does
        // not.
        val nm = if (entry?.id == "basic") "$name DVR" else name
        return "$nm  ·  ${hours(c.capHours)} hours" }

    fun offer(o: DvrOffer): String = listOfNotNull(
        o.tier.name, "${o.tier.capHours} hours", o.tier.price?.let { "$it more" }
    ).joinToString("  ·  ")

    fun confirm(t: DvrTier): List<String> = listOfNotNull(
        "${t.name} gives your household ${t.capHours} hours of recording in total.",
        "The hours are shared by every device in your household.",
        t.price?.let { "It costs $it more, added to your household's bill." },
        "Recordings you already have are kept." )

    fun pending(t: DvrTier): String =
        "Your upgrade to ${t.name} is being set up. Your recording space will read ${t.capHours} hours when it's done."

    fun done(t: DvrTier): String = "${t.name} is on. Your household has ${t.capHours} hours of recording."

    fun convert(c: DvrCapacity, basic: DvrTier?): String { val h = hours(c.capHours)
        // The live-TV hours clause is added only when a basic tier is given; otherwise the
        // sentence ends right after "recording".
        val extra = if (basic == null) "" else " — ${basic.capHours} hours come with live TV"
        return "Your trial includes $h hours of recording. Subscribe to keep recording$extra. The recordings you made during the trial are kept." }

    /**
     * Accepts 4 to 8 ASCII digits and nothing else.
     */
    fun pinShape(pin: String): Boolean = Regex("^[0-9]{4,8}$").matches(pin)

    /** The office's own words for a refusal, or null. Takes the first non-empty
     *  "reason" or "message" field, but only if it looks like a sentence
     *  (contains a space), so bare codes are not shown. */
    fun officeReason(body: String?): String? {
        val d = body ?: return null
        // A body that fails to parse as JSON gives null, as does one where neither field holds a
        // space.
        return runCatching { JSONObject(d) }.getOrNull()?.let { j ->
            listOf("reason", "message").mapNotNull { j.optString(it, "").trim().takeIf { s -> s.isNotEmpty() } }.firstOrNull { it.contains(' ') }
        }
    }

}
