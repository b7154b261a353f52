/*
 * Pairs each playback error kind with the plain sentence shown to viewers.
 */
package com.pelnenix.player.core

enum class ErrorName(val plain: String) {
    DOOR_REFUSED("This TV isn't allowed to play right now."), NOT_ALLOWED(
        "This TV isn't allowed to play this channel."
    ),
    CHANNEL_UNAVAILABLE("This channel isn't available right now."), NETWORK_DOWN(
        "The internet connection is down."
    ),
    PLAYLIST_STUCK("This channel stopped updating."), DECODER_INIT_FAILED(
        "This TV couldn't set up this channel's video."
    ),
    DECODE_FAILED("This TV couldn't play this channel's picture or sound."),
    /**
     * USER_REPORTED's text is a parenthesised label rather than a sentence like the others.
     */
    PLAYBACK_FAILED("Playback stopped."), USER_REPORTED("(viewer report)"),
}
