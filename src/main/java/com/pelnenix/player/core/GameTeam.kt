/*
 * One team in a game; a negative score means no score was reported.
 */
package com.pelnenix.player.core

data class GameTeam(val name: String, val abbr: String, val score: Int)
