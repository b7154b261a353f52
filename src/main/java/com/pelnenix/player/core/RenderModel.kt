/*
 * Pairs a setting row's model with its current value and optional info text.
 */
package com.pelnenix.player.core

data class RenderModel(
    val model: SettingRowModel,
    val current: Value,
    val infoText: String? = null,
)
