/*
 * Handles the package installer's status callback. When confirmation is pending, it starts the
 * confirmation intent carried in EXTRA_INTENT as a new task, then always finishes.
 */
package com.pelnenix.player.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle

/**
 * Receives the package installer's status callback (EXTRA_STATUS). When user confirmation is pending it launches the
 * supplied confirmation intent; otherwise it just finishes.
 */
class UpdateStatusActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Int.MIN_VALUE default makes a missing status skip the confirmation and just finish.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE) ==
            PackageInstaller.STATUS_PENDING_USER_ACTION
        ) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            confirm?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        finish()
    }
}
