package com.pelnenix.player.core

/**
 * Reads registry-backed settings values with graceful fallback to default constants when unset
 * or invalid.
 *
 * Each feature reads via `SettingsRows.liveInt/Bool/Choice`, which honor the registry row's
 * default when the store lacks the key.
 */
object SettingsBehaviour {

    /** Playback seek step in milliseconds (e.g., 15s → 15000ms). */
    fun seekStepMs(rows: SettingsRows): Long {
        // liveInt yields 0 when the stored value isn't a number, so zero or negative falls back to
        // 15 s; 30 becomes 30_000 ms. The 1000L widens to Long before multiplying.
        val stepS = rows.liveInt(SettingsRegistry.ID_SEEK_STEP_S).takeIf { it > 0 } ?: 15
        return stepS * 1000L
    }

    /** Controls-visible/autohide timeout in milliseconds (e.g., 5s → 5000ms). */
    fun chromeAutohideMs(rows: SettingsRows): Long {
        // Same guard as the seek step, with a 5 s fallback: 0 or less reads as 5_000 ms.
        val hideS = rows.liveInt(SettingsRegistry.ID_CHROME_AUTOHIDE_S).takeIf { it > 0 } ?: 5
        return hideS * 1000L
    }

    /**
     * Burn-in pixel-shift timing on pause.
     * Returns null if shift is Off; otherwise a pair of millisecond timings.
     */
    fun pauseShift(rows: SettingsRows): Pair<Long, Long>? {
        // Anything other than "Off" or "Slow", including the empty string from a non-choice value,
        // gets the Standard timings.
        return when (rows.liveChoice(SettingsRegistry.ID_SCREEN_PIXEL_SHIFT_MODE)) {
            "Off" -> null
            "Slow" -> 60_000L to 60_000L
            else -> 60_000L to 30_000L      // "Standard" default
        }
    }

    /** Auto-play the next episode at end of playback. */
    fun autoPlayNext(rows: SettingsRows): Boolean = rows.liveBool(SettingsRegistry.ID_AUTO_PLAY_NEXT)

    /** Whether captions are on by default when playback starts. */
    fun captionsOnDefault(rows: SettingsRows): Boolean = rows.liveBool(SettingsRegistry.ID_CAPTIONS_DEFAULT_ON)

    /** Show only forced/caption sub tracks. */
    fun captionsForcedOnly(rows: SettingsRows): Boolean = rows.liveBool(SettingsRegistry.ID_CAPTIONS_FORCED_ONLY)

    /**
     * Audio-language policy.
     * Holds whether auto-pick is on and the preferred language label.
     */
    data class AudioPref(val autoPick: Boolean, val language: String)
    /**
     * liveChoice returns empty text for a non-choice value; ifBlank turns that into English, which
     * languageToIso639 maps to "eng".
     */
    fun audio(rows: SettingsRows): AudioPref = AudioPref(
        autoPick = rows.liveBool(SettingsRegistry.ID_AUDIO_AUTO_PICK),
        language = rows.liveChoice(SettingsRegistry.ID_AUDIO_PREFERRED_LANGUAGE).ifBlank { "English" }
    )

    /**
     * Map a user-facing language choice to an ISO 639-2 code.
     * Returns null for "Original" (no preselection); unknown choices map to English.
     */
    fun languageToIso639(choice: String): String? = when (choice) {
        "English" -> "eng"
        "Spanish" -> "spa"
        "French"  -> "fra"
        "Original" -> null // don't preselect
        else -> "eng"
    }

    /** DVR pre/post padding durations in milliseconds. */
    data class Pad(val preMs: Long, val postMs: Long)
    /**
     * Negative seconds clamp to 0 but there is no upper bound here; 90 s gives 90_000 ms, computed
     * in Long.
     */
    fun pad(rows: SettingsRows): Pad =
        Pad(preMs = rows.liveInt(SettingsRegistry.ID_DVR_PRE_PAD_S).coerceAtLeast(0) * 1000L,
        postMs = rows.liveInt(SettingsRegistry.ID_DVR_POST_PAD_S).coerceAtLeast(0) * 1000L)

    /** Whether DVR recordings show a confirm dialog before scheduling. */
    fun confirmBeforeRecord(rows: SettingsRows): Boolean = rows.liveBool(SettingsRegistry.ID_DVR_CONFIRM_BEFORE_RECORD)

    /** Whether DVR delete shows a warning before removing a recording. */
    fun warnBeforeDelete(rows: SettingsRows): Boolean = rows.liveBool(SettingsRegistry.ID_DVR_WARN_BEFORE_DELETE)

    /** Guide default group ('all' when unset). */
    fun guideDefaultGroup(rows: SettingsRows): String = rows.liveChoice(SettingsRegistry.ID_GUIDE_DEFAULT_GROUP).ifBlank { "all" }

    /** Whether Guide snaps to the whole hour on open. */
    fun guideStartHour(rows: SettingsRows): Boolean = rows.liveBool(SettingsRegistry.ID_GUIDE_START_HOUR_ON_OPEN)

    /**
     * Default Home view on a fresh launch: 'shelves' or 'grid'; falls back to shelves.
     */
    fun guideDefaultView(rows: SettingsRows): HomeView =
        HomeView.of(rows.liveChoice(SettingsRegistry.ID_GUIDE_DEFAULT_VIEW)) ?: HomeView.SHELVES
}
