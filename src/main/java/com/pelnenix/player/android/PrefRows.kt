/*
 * Stores each row as a SharedPreferences string; missing keys read as null.
 */
package com.pelnenix.player.android

import com.pelnenix.player.core.Rows

/** SharedPreferences-backed rows sub-store. */
class PrefRows(private val app: TvApp) : Rows {
    override fun get(key: String): String? = app.prefs().getString(key, null)
    override fun put(key: String, value: String?) {
        // apply() writes asynchronously, and a null value removes the key.
        app.prefs().edit().putString(key, value).apply()
    }
}
