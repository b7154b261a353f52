/*
 * Defines the id, group, label, control, default and description of every settings row, which
 * SettingsRows and SettingsBehaviour look up by id. `all()` builds the full row list in display
 * order on each call, and `byId` and `inGroup` both scan that fresh list. A row's default is what
 * `SettingsRows.live` returns when nothing is stored for its id. The `GROUPS` list gives the order
 * in which group labels come first to last.
 */
package com.pelnenix.player.core

/**
 * The settings registry: every setting's id, group, label, control, default value and
 * description. A row with no stored value reads as this default.
 */
object SettingsRegistry {

    // ── ids ──
    const val ID_SEEK_STEP_S = "playback.seek_step_s"
    /**
     * Each id string goes into the stored key `setting:<id>:<householdId>`, so renaming an id
     * leaves values saved under the old string unread, and that row falls back to its registry
     * default.
     */
    const val ID_AUTO_PLAY_NEXT = "playback.auto_play_next"
    /**
     * The stepper keeps this between 2 and 15 seconds, but `chromeAutohideMs` still maps any
     * stored value of 0 or less to 5 s, so 0 becomes 5000 ms.
     */
    const val ID_CHROME_AUTOHIDE_S = "playback.chrome_autohide_s"
    const val ID_CAPTIONS_DEFAULT_ON = "captions.default_on"
    const val ID_CAPTIONS_FORCED_ONLY = "captions.forced_only"
    /**
     * The choice ids for this row must stay "English", "Spanish", "French" and "Original", because
     * `languageToIso639` matches those exact strings and maps any other string to "eng".
     */
    const val ID_AUDIO_PREFERRED_LANGUAGE = "audio.preferred_language"
    const val ID_AUDIO_AUTO_PICK = "audio.auto_pick"
    const val ID_GUIDE_DEFAULT_VIEW = "guide.default_view"
    const val ID_GUIDE_DEFAULT_GROUP = "guide.default_group"
    const val ID_GUIDE_START_HOUR_ON_OPEN = "guide.start_hour_on_open"
    const val ID_DVR_CONFIRM_BEFORE_RECORD = "dvr.confirm_before_record"
    /**
     * The pre and post pad steppers move in 30 s steps from 0 to 300, and `pad` multiplies by
     * 1000, so a stored 120 becomes 120000 ms.
     */
    const val ID_DVR_PRE_PAD_S = "dvr.pre_pad_s"
    const val ID_DVR_POST_PAD_S = "dvr.post_pad_s"
    const val ID_DVR_WARN_BEFORE_DELETE = "dvr.warn_before_delete"
    const val ID_SCREEN_BURN_IN_AUTO_OFF = "screen.burn_in.auto_off"
    /**
     * `pauseShift` compares the stored choice id with "Off" and "Slow" only, so "Standard", an
     * empty string or any unknown id all yield 60000 ms to 30000 ms.
     */
    const val ID_SCREEN_PIXEL_SHIFT_MODE = "screen.burn_in.pixel_shift_mode"
    const val ID_SPORTS_DEFAULT_SECTION = "sports.default_section"
    const val ID_SPORTS_SHOW_TAB = "sports.show_tab"
    /**
     * Device rows use `Control.Info` with an empty text default, so `live` returns empty text
     * until a value is stored for that id.
     */
    const val ID_DEVICE_HOUSEHOLD = "device.household"
    const val ID_DEVICE_NAME = "device.name"
    const val ID_DEVICE_STREAMS = "device.streams"
    const val ID_DEVICE_ABOUT = "device.about"

    // ── group labels (display order) ──
    const val GROUP_PLAYBACK = "Playback"
    /**
     * Group labels are both shown text and the key that `inGroup` matches, so a row appears under
     * a group only when its group string equals one of these constants exactly.
     */
    const val GROUP_CAPTIONS = "Captions"
    const val GROUP_AUDIO = "Audio"
    const val GROUP_GUIDE = "Guide"
    const val GROUP_DVR = "DVR"
    const val GROUP_SCREEN = "Screen"
    const val GROUP_SPORTS = "Sports"
    const val GROUP_DEVICE = "Device"

    /**
     * Calling `inGroup` for each entry of `GROUPS` in turn yields every row grouped in this order,
     * with each group's rows in the order `all` lists them.
     */
    val GROUPS = listOf(
        GROUP_PLAYBACK, GROUP_CAPTIONS, GROUP_AUDIO, GROUP_GUIDE, GROUP_DVR, GROUP_SCREEN,
        GROUP_SPORTS, GROUP_DEVICE,
    )

    /**
     * Each call builds a new list, and every row model is created again. Defaults here must use
     * the same `Value` kind the row's control reads back, for example `Value.num` for a stepper,
     * because `liveInt` returns 0 when the value is not a `Value.Num`.
     */
    fun all(): List<SettingRowModel> = listOf(
        SettingRowModel(ID_SEEK_STEP_S, GROUP_PLAYBACK, "Seek step",
            Control.Stepper(min = 5, max = 60, step = 5, suffix = "s"),
            Value.num(15), "How far one LEFT or RIGHT press skips."),
        SettingRowModel(ID_AUTO_PLAY_NEXT, GROUP_PLAYBACK, "Auto-play next episode",
            Control.Toggle(), Value.bool(false), "Start the next episode of a series when this one ends."),
        SettingRowModel(ID_CHROME_AUTOHIDE_S, GROUP_PLAYBACK, "Hide controls after",
            Control.Stepper(min = 2, max = 15, step = 1, suffix = "s"), Value.num(5),
            "How long the playback controls stay up before hiding on their own."),
        SettingRowModel(ID_CAPTIONS_DEFAULT_ON, GROUP_CAPTIONS, "Captions on by default",
            Control.Toggle(), Value.bool(false), "Turn subtitles on whenever playback starts."),
        SettingRowModel(ID_CAPTIONS_FORCED_ONLY, GROUP_CAPTIONS, "Only forced / caption tracks",
            Control.Toggle(), Value.bool(true),
            "Play only tracks the maker marked as forced (missed dialogue), skipping full descriptive tracks."),
        SettingRowModel(ID_AUDIO_PREFERRED_LANGUAGE, GROUP_AUDIO, "Preferred audio language",
            Control.Choice(listOf("English" to "English", "Spanish" to "Spanish",
                "French" to "French", "Original" to "Original")),
            Value.choice("English"), "Which language to pick when a channel offers more than one."),
        SettingRowModel(ID_AUDIO_AUTO_PICK, GROUP_AUDIO, "Pick preferred language automatically",
            Control.Toggle(), Value.bool(true),
            "Pick the preferred language without asking; off leaves the first track the stream reports."),
        SettingRowModel(ID_GUIDE_DEFAULT_VIEW, GROUP_GUIDE, "Open Guide with",
            Control.Choice(listOf("shelves" to "Shelves", "grid" to "Grid")),
            Value.choice(HomeView.SHELVES.word),
            "The Guide's first view on a fresh launch (unless the office already has a view for this household)."),
        SettingRowModel(ID_GUIDE_DEFAULT_GROUP, GROUP_GUIDE, "Guide's default group",
            Control.Choice(options = listOf("all" to "All")), Value.choice("all"),
            "The first category selected when opening Live TV."),
        SettingRowModel(ID_GUIDE_START_HOUR_ON_OPEN, GROUP_GUIDE, "Snap Guide time bar to whole hour",
            Control.Toggle(), Value.bool(true), "Start columns at the top of the hour rather than the nearest half hour."),
        SettingRowModel(ID_DVR_CONFIRM_BEFORE_RECORD, GROUP_DVR, "Confirm before each recording",
            Control.Toggle(), Value.bool(true), "Ask before scheduling a DVR row; off sends the request straight away."),
        SettingRowModel(ID_DVR_PRE_PAD_S, GROUP_DVR, "Start recording early",
            Control.Stepper(min = 0, max = 300, step = 30, suffix = "s"), Value.num(0),
            "Begin each recording this many seconds before the program starts."),
        SettingRowModel(ID_DVR_POST_PAD_S, GROUP_DVR, "Keep recording after",
            Control.Stepper(min = 0, max = 300, step = 30, suffix = "s"), Value.num(0),
            "Continue recording this many seconds after the program ends."),
        SettingRowModel(ID_DVR_WARN_BEFORE_DELETE, GROUP_DVR, "Warn before removing a recording",
            Control.Toggle(), Value.bool(true), "Ask before deleting a DVR row."),
        // ── Screen ──
        SettingRowModel(ID_SCREEN_BURN_IN_AUTO_OFF, GROUP_SCREEN, "Auto-dim after inactivity",
            Control.Toggle(), Value.bool(false),
            "After five minutes without a key on Home, dim the panel; any key undims."),
        SettingRowModel(ID_SCREEN_PIXEL_SHIFT_MODE, GROUP_SCREEN, "Pixel-shift timing",
            Control.Choice(listOf("Off" to "Off", "Slow" to "Slow", "Standard" to "Standard")),
            Value.choice("Standard"), "Steady the picture on pause: off, slow (60/60s), or standard (60/30s)."),
        // ── Sports ──
        SettingRowModel(ID_SPORTS_SHOW_TAB, GROUP_SPORTS, "Sports tab in the guide",
            Control.Toggle(), Value.bool(true),
            "Adds a Sports tab beside the guide when games are on. The Sports section itself always shows."),
        // ── Device (read-only info rows) ──
        SettingRowModel(ID_DEVICE_HOUSEHOLD, GROUP_DEVICE, "Household", Control.Info, Value.text("")),
        SettingRowModel(ID_DEVICE_NAME, GROUP_DEVICE, "This device", Control.Info, Value.text("")),
        SettingRowModel(ID_DEVICE_STREAMS, GROUP_DEVICE, "Streams", Control.Info, Value.text("")),
        SettingRowModel(ID_DEVICE_ABOUT, GROUP_DEVICE, "About", Control.Info, Value.text("")),
    )

    /**
     * Scans a freshly built list on every lookup, and the first matching row wins if an id
     * repeats. An unknown id returns null, which makes `SettingsRows.live` return empty text, so
     * `liveBool` gives false and `liveInt` gives 0.
     */
    fun byId(id: String): SettingRowModel? = all().firstOrNull { it.id == id }

    /**
     * Matches the group string exactly and case-sensitively, and returns an empty list for an
     * unknown group.
     */
    fun inGroup(group: String): List<SettingRowModel> = all().filter { it.group == group }
}
