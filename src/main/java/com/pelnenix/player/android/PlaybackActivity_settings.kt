/*
 * Extension functions on PlaybackActivity that read playback settings through a SettingsRows built
 * once per activity, then apply the caption and audio choices to the player's track selection
 * parameters. The rows store is cached in a synchronized weak map keyed by activity, so an entry
 * can go once its activity is unreachable. Functions that touch the player return without effect
 * when enginePlayer() is null.
 */
package com.pelnenix.player.android

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.pelnenix.player.core.SettingsBehaviour
import com.pelnenix.player.core.SettingsRows
import java.util.Collections
import java.util.WeakHashMap

/**
 * Weak keys keep the cache from holding finished activities; the synchronized wrapper guards
 * concurrent access.
 */
private val settingsStoreCache: MutableMap<PlaybackActivity, SettingsRows> =
    Collections.synchronizedMap(WeakHashMap())

fun PlaybackActivity.settingsRows(): SettingsRows {
    settingsStoreCache[this]?.let { return it }
    // Throws IllegalStateException when provisioning is missing; nothing is cached then, so the
    // next call tries again.
    val prov = app.store.load() ?: error("PlaybackActivity opened without provisioning")
    val store = SettingsRows(PrefRows(app), prov.householdId)
    settingsStoreCache[this] = store
    return store
}

fun PlaybackActivity.seekStepMs(): Long = SettingsBehaviour.seekStepMs(settingsRows())

/** Live edge = newest ~2 steps of duration. */
fun PlaybackActivity.atLiveSlackMs(): Long = seekStepMs() * 2

fun PlaybackActivity.chromeAutohideMs(): Long = SettingsBehaviour.chromeAutohideMs(settingsRows())

fun PlaybackActivity.pauseShiftTiming() = SettingsBehaviour.pauseShift(settingsRows())

/** Apply the captions toggle to the engine. */
fun PlaybackActivity.applyCaptionPreference() {
    // The second settingsRows() call is served from the cache.
    applyCaptionPreferenceToEngine(
        SettingsBehaviour.captionsOnDefault(settingsRows()),
        SettingsBehaviour.captionsForcedOnly(settingsRows()),
    )
}

/** Enables or disables the text track type; forcedOnly is not applied here. */
private fun PlaybackActivity.applyCaptionPreferenceToEngine(on: Boolean, forcedOnly: Boolean) {
    val player = enginePlayer() ?: return
    // buildUpon keeps every other selection parameter; only the text track type is toggled.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
        .build()
}

/** `language` preference as an ISO 639 code → pick that audio track by default.
 *  Returns (autoPick, isoToCompare). */
fun PlaybackActivity.audioAutoPickConfig(): Pair<Boolean, String?> {
    val audio = SettingsBehaviour.audio(settingsRows())
    // The second value is null when the language has no ISO 639 mapping.
    return audio.autoPick to SettingsBehaviour.languageToIso639(audio.language)
}

fun PlaybackActivity.applyAudioPreference() {
    val engine = enginePlayer() ?: return
    // Matches against the tracks the player currently exposes.
    applyAudioPreference(engine.currentTracks)
}

fun PlaybackActivity.applyAudioPreference(tracks: Tracks) {
    val (autoPick, preferredIso) = audioAutoPickConfig()
    val player = enginePlayer() ?: return
    // With auto-pick off, audio overrides are cleared and the player falls back to its default
    // selection.
    if (!autoPick) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()
        return
    }
    // With no target language, the existing selection is left untouched.
    val target = preferredIso ?: return
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_AUDIO) continue
        for (i in 0 until group.length) {
            val lang = group.getTrackFormat(i).language?.lowercase()
            // For a target of "eng", a track tagged "eng" or "en" matches; the first match across
            // all groups wins.
            if (lang == target || lang == target.take(2)) {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                    .build()
                return
            }
        }
    }
}

fun PlaybackActivity.autoPlayNextEnabled(): Boolean = SettingsBehaviour.autoPlayNext(settingsRows())

fun PlaybackActivity.enginePlayer(): Player? = mediaEngine.playerForSettings()
