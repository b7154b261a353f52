/*
 * Describes one settings row: id, group, label, control kind, default value and optional help.
 */
package com.pelnenix.player.core

data class SettingRowModel(
    val id: String,
    val group: String,
    val label: String,
    val control: Control,
    val default: Value,
    /** 行的帮助文案，可为空。 */
    val help: String? = null,
)
