package com.pelnenix.player.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream

/** Stages the payload into a PackageInstaller session and commits it
    via the system confirmation. The system — never this code — installs. */
class PlatformInstaller(private val ctx: Context) {

    /** Returns the handoff status string, or a failed: status if staging or
        commit throws. */
    fun install(apk: File, versionCode: Int): String = try {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            // Restricts the session to this app's own package.
            setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= 31) {
                // Only a request from API 31; the system may still show the confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        // The session id is also the request code, so each session gets its own PendingIntent
        // instead of updating an earlier one.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    // Flushes the staged bytes to disk before commit reads them.
                    session.fsync(out)
                }
                val pending = PendingIntent.getActivity(
                    ctx,
                    sessionId,
                    Intent(ctx, UpdateStatusActivity::class.java),
                    // Mutable so the system can attach the session result.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // Returns at once; the install result arrives later at UpdateStatusActivity, so the
                // returned string only means handed off.
                session.commit(pending.intentSender)
            }
        } catch (e: Throwable) {
            // A session that was not committed is abandoned, so its partial payload goes with it.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
        "installer_handoff:vc$versionCode"
    } catch (e: Throwable) {
        "failed:installer_${e.javaClass.simpleName}"
    }
}
