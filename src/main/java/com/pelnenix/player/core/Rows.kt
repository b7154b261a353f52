/*
 * Declares get and put of nullable string values by string key.
 */
package com.pelnenix.player.core

/** 字符串行的存取接口。 */
interface Rows {
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
