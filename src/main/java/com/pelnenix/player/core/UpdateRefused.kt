/*
 * Exception carrying a short reason code, also used as its message.
 */
package com.pelnenix.player.core

class UpdateRefused(val reason: String) : Exception(reason)
