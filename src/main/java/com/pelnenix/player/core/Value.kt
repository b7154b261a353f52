package com.pelnenix.player.core

/**
 * A config value. [encode] gives its stored form; [Companion.decode]
 * reads a stored form back, typed.
 */
sealed class Value {
    data class Bool(val v: Boolean) : Value()
    data class Num(val v: Int) : Value()
    data class Choice(val id: String) : Value()
    data class Text(val v: String) : Value()

    /** Stored form. */
    fun encode(): String = when (this) {
        is Bool -> if (v) "1" else "0"
        is Num -> v.toString()
        is Choice -> id
        is Text -> v
    }

    /**
     * A value of another type yields the default rather than throwing.
     */
    fun asBool(def: Boolean = false): Boolean = (this as? Bool)?.v ?: def
    fun asInt(def: Int = 0): Int = (this as? Num)?.v ?: def
    fun asChoice(def: String = ""): String = (this as? Choice)?.id ?: def

    companion object {
        fun num(v: Int): Value = Num(v)
        fun bool(v: Boolean): Value = Bool(v)
        fun choice(id: String): Value = Choice(id)
        fun text(v: String): Value = Text(v)

        /**
         * Read back, typed. A bare "1"/"0" under a BOOL (or no) [kind] is
         * a toggle. Under a TEXT kind the string comes back as a CHOICE;
         * otherwise digits come back as NUM and anything else as CHOICE.
         */
        fun decode(s: String?, kind: Value? = null): Value? = when {
            s == null -> null
            // With no kind, a stored Num(1) reads back as Bool(true); pass the kind to get Num.
            s == "1" && (kind == null || kind is Bool) -> Bool(true)
            s == "0" && (kind == null || kind is Bool) -> Bool(false)
            // Digits under a TEXT kind stay a Choice, never Num: "42" becomes Choice("42").
            kind is Text -> Choice(s)
            else -> s.toIntOrNull()?.let { Num(it) } ?: Choice(s)
        }
    }
}
