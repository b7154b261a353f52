package com.pelnenix.player.core

/**
 * A config value. [encode] gives its stored form; [Companion.decode]
 * reads a stored form back, typed.
 */
sealed class Value {
    data class Bool(val v: kotlin.Boolean) : Value()
    data class Num(val v: kotlin.Int) : Value()
    data class Choice(val id: kotlin.String) : Value()
    data class Text(val v: kotlin.String) : Value()

    /** Stored form. */
    fun encode(): kotlin.String = when (this) {
        is Bool -> if (v) "1" else "0"
        is Num -> v.toString()
        is Choice -> id
        is Text -> v
    }

    /**
     * A value of another type yields the default rather than throwing.
     */
    fun asBool(def: kotlin.Boolean = false): kotlin.Boolean = (this as? Bool)?.v ?: def
    fun asInt(def: kotlin.Int = 0): kotlin.Int = (this as? Num)?.v ?: def
    fun asChoice(def: kotlin.String = ""): kotlin.String = (this as? Choice)?.id ?: def

    companion object {
        fun num(v: kotlin.Int): Value = Num(v)
        fun bool(v: kotlin.Boolean): Value = Bool(v)
        fun choice(id: kotlin.String): Value = Choice(id)
        fun text(v: kotlin.String): Value = Text(v)

        /**
         * Read back, typed. A bare "1"/"0" under a BOOL (or no) [kind] is
         * a toggle. Under a TEXT kind the string comes back as a CHOICE;
         * otherwise digits come back as NUM and anything else as CHOICE.
         */
        fun decode(s: kotlin.String?, kind: Value? = null): Value? = when {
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
