package com.pelnenix.player.core

import java.util.Locale

/** Section name shape check: 1 to 32 chars of [a-z0-9_-]. */
internal val SECTION = Regex("^[a-z0-9_-]{1,32}$")

/** The tt-id inside a poster URL. Unknowns return null and the title+year fallback
 *  identity applies. */
private val TT_ID = Regex("tt[0-9]+")
/**
 * Only the first tt-id in the URL is taken; a null or blank poster gives null.
 */
fun imdbFromPoster(poster: String?): String? =
    poster?.takeIf { it.isNotBlank() }?.let { TT_ID.find(it)?.value }

/** Fallback identity: trimmed, lowercased title with a leading English article dropped,
 *  plus year — type scoped so movie X (2019) and series X (2019) never merge. The year
 *  is the first 4 digits found, else the component is empty. */
fun normalizeTitle(s: String): String {
    var t = s.trim().lowercase(Locale.US)
    // Only "the " is stripped, once; "the" alone stays as it has no trailing space.
    if (t.startsWith("the ")) t = t.substring(4)
    return t.trim()
}

fun fallbackKey(type: String, title: String, year: String): String {
    // Year "c. 2019-20" gives "2019"; with no four digits the key ends in "|", e.g. "movie|x|".
    val y = Regex("[0-9]{4}").find(year)?.value ?: ""
    return "${type.trim().lowercase(Locale.US)}|${normalizeTitle(title)}|$y"
}
