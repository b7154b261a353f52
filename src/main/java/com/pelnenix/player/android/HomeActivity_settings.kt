package com.pelnenix.player.android

import com.pelnenix.player.core.Categories
import com.pelnenix.player.core.Channel
import com.pelnenix.player.core.DvrWords
import com.pelnenix.player.core.Program
import com.pelnenix.player.core.SettingsBehaviour
import com.pelnenix.player.core.SettingsRows
import java.util.Collections
import java.util.WeakHashMap

/**
 * Settings → behaviour, onto the home screen: the guide default group and the
 * recording padding / confirmation preferences, each decided through core's
 * [SettingsBehaviour].
 */

private val pendingRecords = Collections.synchronizedMap(
    WeakHashMap<HomeActivity, PendingRecord>(),
)

/** The settings store. */
fun HomeActivity.settingsStore(): SettingsRows = settings

// ── GUIDE DEFAULT: open on the saved group ──────────────────────────────────────

/**
 * Select the saved default group, but only if it names a real category;
 * otherwise the current category is left as it is.
 */
internal fun HomeActivity.applyGuideDefaultGroup() {
    val want = SettingsBehaviour.guideDefaultGroup(settings)
    if (Categories.of(TvData.home, TvData.lineup).none { it.id == want }) return
    setCategory(want)
}

// ── RECORDING: the viewer's pre/post padding + confirmation ─────────────────────

/**
 * Reserve the programme with the viewer's saved pre/post padding. When
 * confirmation is on, the first press only prepares the reservation and says
 * what will be saved; [confirmPendingRecord] commits it.
 */
internal fun HomeActivity.recordWithSettings(ch: Channel, p: Program) {
    val pad = SettingsBehaviour.pad(settings)
    // Pre-padding never pushes the start below zero. For example, start 120_000 with 300_000 of
    // padding gives 0.
    val s = (p.startMs - pad.preMs).coerceAtLeast(0)
    // The end is at least one minute after the unpadded start. For example, start 1_000_000 and
    // end 1_020_000 with no post padding gives an end of 1_060_000.
    val e = (p.endMs + pad.postMs).coerceAtLeast(p.startMs + 60_000)
    if (SettingsBehaviour.confirmBeforeRecord(settings)) {
        pendingRecord = PendingRecord(ch, p.title, s, e)
        say("Press Record again to confirm ${p.title}.")
        return
    }
    sendRecord(ch, p.title, s, e)
}

/**
 * Kept in a weak map keyed by the activity, so a waiting reservation goes away with its activity.
 * Setting null removes the entry instead of storing null.
 */
var HomeActivity.pendingRecord: PendingRecord?
    get() = pendingRecords[this]
    set(v) { if (v != null) pendingRecords[this] = v else pendingRecords.remove(this) }

/** Confirm the waiting reservation, if any. */
internal fun HomeActivity.confirmPendingRecord() {
    val r = pendingRecord ?: return
    // Cleared before sending, so a second confirm finds nothing and does not send again.
    pendingRecord = null
    sendRecord(r.ch, r.title, r.startMs, r.endMs)
}

private fun HomeActivity.sendRecord(ch: Channel, title: String, startMs: Long, endMs: Long) {
    // With nothing saved in the store, nothing is sent or said.
    val p = app.store.load() ?: return
    say("Asking to record $title…")
    app.bg.post {
        val reply = TvData.Reads(app, p).record(ch.id, title, startMs, endMs)
        app.main.post {
            // The reply comes back on main after background work, and a finishing activity is not
            // told.
            if (isFinishing) return@post
            say(
                when {
                    // A null reply fails both code checks, so null falls through to the connection
                    // message.
                    reply?.code in 200..299 -> "$title will be recorded. It appears in Recordings."

                    reply?.code == 404 -> "Recording from the TV isn't available from the service yet."

                    reply == null -> "Couldn't reach the service. Check the internet connection."

                    else -> DvrWords.officeReason(reply.body) ?: "The service didn't take that recording."
                },
            )
        }
    }
}
