package com.pelnenix.player.core

/**
 * Device settings stored in [Rows] under the key `setting:<id>:<householdId>`.
 */
class SettingsRows(private val rows: Rows, private val householdId: String) {
    private fun key(id: String): String = "setting:$id:$householdId"

    fun get(id: String): Value? =
        rows.get(key(id))?.let { Value.decode(it, SettingsRegistry.byId(id)?.default) }

    fun put(id: String, value: Value) {
        rows.put(key(id), value.encode())
    }

    /**
     * A stored value of the wrong type is treated like an absent one and returns the caller's
     * default.
     */
    fun getBool(id: String, default: Boolean): Boolean = (get(id) as? Value.Bool)?.v ?: default
    fun getChoice(id: String, default: String): String = (get(id) as? Value.Choice)?.id ?: default
    fun getInt(id: String, default: Int): Int = (get(id) as? Value.Num)?.v ?: default

    /**
     * Live reads for feature behavior: the stored value, else the registry row's default,
     * else empty text. Unlike the raw getBool/getChoice/getInt (which fall back to a caller
     * constant), these honor the registry row's default when nothing is stored.
     */
    fun live(id: String): Value {
        val stored = rows.get(key(id))
        if (stored != null) return Value.decode(stored, SettingsRegistry.byId(id)?.default)!!
        // An unset id with no registry row reads as empty text; the typed readers below then give
        // false, "" or 0.
        return SettingsRegistry.byId(id)?.default ?: Value.Text("")
    }
    fun liveBool(id: String): Boolean = (live(id) as? Value.Bool)?.v ?: false
    fun liveChoice(id: String): String = (live(id) as? Value.Choice)?.id ?: ""
    fun liveInt(id: String): Int = (live(id) as? Value.Num)?.v ?: 0
}
