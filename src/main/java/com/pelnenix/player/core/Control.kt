/*
 * Models the kinds of control: a min-to-max stepper, a two-label toggle, a choice of string pairs,
 * or valueless Info.
 */
package com.pelnenix.player.core

sealed class Control {
    data class Stepper(
        val min: Int,
        val max: Int,
        val step: Int,
        val suffix: String,
    ) : Control()

    data class Toggle(
        val on: String = "On",
        val off: String = "Off",
    ) : Control()

    data class Choice(
        val options: List<Pair<String, String>>,
    ) : Control()

    /** A control with no value. */
    object Info : Control()
}
