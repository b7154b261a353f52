package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

/** Stores the value the user picked for a setting row. */
fun applyPick(rows: SettingsRows, id: String, value: Value) {
    // Stores the value as given, with no check against the row's control, so stepper callers clamp
    // with stepValue first.
    rows.put(id, value)
}

/** The stepper is clamped to its min/max. */
fun stepValue(control: Control.Stepper, current: Int, delta: Int): Int =
    (current + delta * control.step).coerceIn(control.min, control.max)

/** The choice's (id, label) options. */
fun Control.Choice.labels(): List<Pair<String, String>> = options

private fun arrForDesign(a: JSONArray): JSONArray = a

private fun jsonRoundTripForDesign(o: JSONObject): JSONObject = o
