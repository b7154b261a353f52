/*
 * On launch, this picks one screen to open, passes the resume flag on to it and closes itself.
 */
package com.pelnenix.player.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Routes to activation, playback or home according to the saved state. */
class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resumeLast = intent.getBooleanExtra(TvApp.EXTRA_RESUME_LAST, false)
        val target = when {
            // With no saved state, activation wins even when resuming was asked for.
            app.store.load() == null -> ActivationActivity::class.java
            resumeLast -> PlaybackActivity::class.java
            else -> HomeActivity::class.java
        }
        startActivity(Intent(this, target).putExtra(TvApp.EXTRA_RESUME_LAST, resumeLast))
        // Finishing keeps the launcher out of the back stack.
        finish()
    }
}
