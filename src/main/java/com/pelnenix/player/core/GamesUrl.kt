package com.pelnenix.player.core

/**
 * Builds the games page URL by appending `household` and `device` query
 * parameters to the trimmed base. Ids outside the allowed charsets are not
 * encoded; if either id is missing or invalid, the trimmed base is returned
 * unchanged.
 */
object GamesUrl {
    private val HOUSEHOLD = Regex("^[A-Za-z0-9._-]{1,64}$")
    private val DEVICE = Regex("^[A-Za-z0-9._:-]{1,128}$")

    fun build(base: String, householdId: String?, deviceId: String?): String {
        val b = base.trim()
        if (b.isEmpty()) return b
        // Both charsets need no percent-encoding in a query, so ids are inserted raw.
        val h = householdId?.trim()?.takeIf { HOUSEHOLD.matches(it) } ?: return b
        val d = deviceId?.trim()?.takeIf { DEVICE.matches(it) } ?: return b
        val sep = if (b.contains('?')) '&' else '?'
        return "$b${sep}household=$h&device=$d"
    }
}
