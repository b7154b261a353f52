package com.pelnenix.player.core

/** An episode of a Vault title. */
data class VaultEpisode(
    val id: String,
    val season: Int,
    val episode: Int,
    val title: String,
)
