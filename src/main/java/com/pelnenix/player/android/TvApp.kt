package com.pelnenix.player.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.util.Log
import com.pelnenix.player.BuildConfig
import com.pelnenix.player.core.Ack
import com.pelnenix.player.core.CaptureBodies
import com.pelnenix.player.core.CommandActions
import com.pelnenix.player.core.CommandExecutor
import com.pelnenix.player.core.Deprovisioner
import com.pelnenix.player.core.FileCommandStore
import com.pelnenix.player.core.LocalIdentity
import com.pelnenix.player.core.MemorySlot
import com.pelnenix.player.core.MigrateResult
import com.pelnenix.player.core.Migration
import com.pelnenix.player.core.MigrationResultHolder
import com.pelnenix.player.core.OfficeClient
import com.pelnenix.player.core.ReportBodies
import com.pelnenix.player.core.ReportSlot
import com.pelnenix.player.core.Surface
import com.pelnenix.player.core.UpdatePolicy
import com.pelnenix.player.core.Updater
import java.io.File
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TvApp : Application(), Application.ActivityLifecycleCallbacks {

    lateinit var store: SecureStore
        private set
    lateinit var office: OfficeClient
        private set
    lateinit var updater: Updater
        private set
    lateinit var installer: PlatformInstaller
        private set
    lateinit var commands: FileCommandStore
        private set
    lateinit var executor: CommandExecutor
        private set
    lateinit var checkIn: CheckInRunner
        private set
    /** Crash reports survive process death: a file-backed slot holds the pending report. */
    lateinit var crashSlot: ReportSlot
        private set
    /** On-demand incidents are held only in memory. */
    val incidentSlot = ReportSlot("incident", MemorySlot())

    /**
     * All work posted to bg runs in order on this one thread, off the main thread.
     */
    private val bgThread = HandlerThread("office").apply { start() }
    val bg = Handler(bgThread.looper)
    val main = Handler(Looper.getMainLooper())

    // Staged update, also persisted in stagedFile() so a restart keeps it.
    @Volatile var stagedVersion = 0
        private set
    @Volatile var stagedApkPath: String? = null
        private set
    // Capture state for on-demand screenshots: the channel currently on screen
    // and the most recently resumed window.
    @Volatile var channelOnScreen: String? = null
    /**
     * A weak reference keeps a destroyed window from being retained.
     */
    @Volatile private var resumed: WeakReference<Activity>? = null

    private var started = 0
    @Volatile var watching = false

    // Reports which local state is present and wipes all of it.
    val identity: LocalIdentity = object : LocalIdentity {
        override fun readBack(): Map<String, Boolean> {
            val map = LinkedHashMap<String, Boolean>(store.readBack())
            map["command_store"] = commands.holdsAnything()
            map["crash_slot"] = crashSlot.hasPending()
            map["incident_slot"] = incidentSlot.hasPending()
            map["preferences"] = prefs().all.isNotEmpty()
            // listFiles returns null for a missing directory, which reads as false.
            map["update_downloads"] = File(dir, "update").listFiles()?.isNotEmpty() == true ||
                stagedFile().exists()
            map["cache"] = cacheDir.listFiles()?.isNotEmpty() == true
            return map
        }

        override fun wipe() {
            store.clear()
            store.deleteKeys()
            commands.wipe()
            crashSlot.drop()
            incidentSlot.drop()
            // commit writes synchronously, so preferences are empty before wipe returns.
            prefs().edit().clear().commit()
            File(dir, "update").deleteRecursively()
            stagedApkPath = null
            stagedVersion = 0
            stagedFile().delete()
            // Only the contents are deleted; the cache directory itself stays.
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
    private lateinit var dir: File

    override fun onCreate() {
        super.onCreate()
        // Player-library logging is switched off.
        Log.setLogLevel(Int.MAX_VALUE)
        // noBackupFilesDir is excluded from automatic backup, so this state is not restored onto
        // another install.
        dir = File(noBackupFilesDir, "clean")
        store = SecureStore(this, File(dir, "provisioning.bin"))
        office = OfficeClient(listOf("https://office.streamhub.example", ""))
        commands = FileCommandStore(File(dir, "commands.json"), BuildConfig.VERSION_CODE)
        updater = Updater(
            "https://office.streamhub.example", Fleet.key(this),
            "ffb4aee2db5bb07a4c7e254da1f8f4b7fe794761690c613e586a70597ebfe18d",
            packageName, BuildConfig.VERSION_CODE, File(dir, "update"), Fleet.Inspector(this)
        )
        installer = PlatformInstaller(this)
        crashSlot = ReportSlot("crash", FileSlot(File(dir, "crash-pending.json")))
        executor = CommandExecutor(commands, Actions())
        checkIn = CheckInRunner(this)

        installCrashReporter()
        registerActivityLifecycleCallbacks(this)
        runMigrationOnce()
        restoreStaged()
        bg.post {
            // Apply a resync deferred while watching.
            if (prefs().getBoolean(PREF_RESYNC_PENDING, false)) {
                applyResyncNow()
                // The flag is cleared only after the resync returns, so an exception mid-resync
                // leaves it set for the next launch.
                prefs().edit().putBoolean(PREF_RESYNC_PENDING, false).commit()
            }
            // Send a pending crash report, then check for updates.
            if (crashSlot.hasPending()) {
                crashSlot.trySend { office.postReport(store.load(), "crash", it) }
            }
            updateCheck()
        }
    }

    // Check + download only; the install happens elsewhere.
    fun updateCheck() {
        if (!UpdatePolicy.mayDownload(Surface.CLASS, unmetered())) return
        when (val r = updater.check()) {
                is Updater.Outcome.Ready -> {
                    val path = r.apk.absolutePath
                    val version = r.record.versionCode
                    // Memory is set before the file is written. If the write fails, the update
                    // stays staged for this process only.
                    stagedApkPath = path
                    stagedVersion = version
                    // Persist the staged update so a restart does not drop it.
                    runCatching { stagedFile().apply {
                        parentFile?.mkdirs()
                        writeText("$path\n$version\n")
                    } }
                }
                is Updater.Outcome.None -> Unit
                is Updater.Outcome.Refused -> Unit
            }
    }

    private fun stagedFile() = File(filesDir, "staged-update.txt")

    // Restore the staged update after a process restart.
    private fun restoreStaged() {
        val f = stagedFile()
        if (!f.exists()) return
        // An unreadable file yields null lines, so the path is null and the file is deleted below.
        val lines = runCatching { f.readLines() }.getOrNull()
        val path = lines?.getOrNull(0)
        val version = lines?.getOrNull(1)?.toIntOrNull() ?: 0
        // Only a staged version above this build's version code is kept. The APK file must also
        // still exist.
        if (path != null && version > BuildConfig.VERSION_CODE && File(path).exists()) {
            stagedApkPath = path
            stagedVersion = version
        } else {
            f.delete() // invalid, stale, or already installed: discard
            stagedApkPath = null
            stagedVersion = 0
        }
    }

    fun installStagedUpdate(): String {
        val path = stagedApkPath ?: return "no_update:nothing_staged"
        val version = stagedVersion
        val result = installer.install(File(path), version)
        // Staged state is cleared whatever the install returned, so a failed install is not
        // retried from the staged file.
        stagedApkPath = null
        stagedVersion = 0
        stagedFile().delete()
        return result
    }

    // If not yet provisioned, ask the office to trade a legacy household token
    // for a device registration. Waits at most 10 seconds for the answer.
    private fun runMigrationOnce() {
        // A device that already holds a credential never migrates again.
        if (store.load()?.deviceCredential?.isNotEmpty() == true) return
        val legacy = store.legacyHouseholdToken() ?: return
        // If the public key cannot be read, migration is skipped for this launch.
        val pubkey = runCatching { store.devicePublicKeyB64() }.getOrNull() ?: return
        val holder = MigrationResultHolder()
        val latch = CountDownLatch(1)
        Thread {
            try {
                holder.result = office.migrate(legacy, pubkey, BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE, Build.MODEL ?: "unknown")
            } finally {
                latch.countDown()
            }
        }.apply { name = "migrate"; isDaemon = true }.start()
        // onCreate blocks here for up to 10 seconds. If the wait times out, a late result is
        // ignored for this launch. The daemon thread cannot keep the process alive.
        latch.await(Migration.TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // A failed save is swallowed, and the device stays unprovisioned.
        when (val r = holder.result) {
            is MigrateResult.Ok -> runCatching { store.save(r.provisioning) }
            is MigrateResult.Refused, is MigrateResult.Unreachable, null -> Unit
        }
    }

    fun prefs() = getSharedPreferences("clean_app1", MODE_PRIVATE)

    fun unmetered(): Boolean {
        // With no service or no active network, downloads are treated as metered and refused.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Lifecycle callbacks run on the main thread, so this counter is not synchronized. The first
     * start signals foreground and the last stop signals background.
     */
    override fun onActivityStarted(a: Activity) { if (started++ == 0) checkIn.foreground() }
    override fun onActivityStopped(a: Activity) { if (--started == 0) { checkIn.background() } }
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityResumed(a: Activity) { resumed = WeakReference(a) }
    /**
     * Only the stored window is cleared. A pause arriving after another window's resume must not
     * erase that newer one.
     */
    override fun onActivityPaused(a: Activity) { if (resumed?.get() === a) resumed = null }
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}

    private fun installCrashReporter() {
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // Offered to the crash slot so the report survives process death
                // and is sent on the next start.
                crashSlot.offer(ReportBodies.crash(
                    android.util.Log.getStackTraceString(e), BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                    Instant.now().toString()))
            }
            // The previous handler is always called, even if saving the report fails, so normal
            // crash handling still ends the process.
            default?.uncaughtException(t, e)
        }
    }

    // Apply a full provisioning resync inline. Returns the result status.
    private fun applyResyncNow(): String {
        val current = store.load() ?: return "not_provisioned"
        val fresh = office.provisioning(current) ?: return "failed"
        store.save(fresh)
        return "applied"
    }

    // While watching, the resync is deferred to the next launch: a persistent
    // flag is set and the call returns at once.
    fun resync(): String {
        if (watching) {
            // commit makes the flag durable before the deferral is reported.
            prefs().edit().putBoolean(PREF_RESYNC_PENDING, true).commit()
            return "deferred_to_next_launch"
        }
        return applyResyncNow()
    }

    private inner class Actions : CommandActions {
        override fun applyUpdate(): String {
            // A remote update installs immediately, without going through the staged file.
            if (!UpdatePolicy.mayDownload(Surface.CLASS, unmetered())) return "no_update:metered_network"
            return when (val o = updater.check()) {
                is Updater.Outcome.Ready -> installer.install(o.apk, o.record.versionCode)
                is Updater.Outcome.None -> "no_update:${o.why}"
                is Updater.Outcome.Refused -> "refused:${o.reason}"
            }
        }
        override fun resync(): String = this@TvApp.resync()

        override fun restartApp() {
            // A framework-generated launch intent, created before the current
            // process exits.
            val authored = packageManager.getLaunchIntentForPackage(packageName) ?: return
            val launch = Intent.makeRestartActivityTask(authored.component)
                .putExtra(EXTRA_RESUME_LAST, true)
            // The activity start is queued ahead of exit on the main thread.
            main.post { startActivity(launch); Runtime.getRuntime().exit(0) }
            // Hold the worker while the process exits.
            SystemClock.sleep(5_000)
        }
        override fun clearCache(): String {
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            return "done"
        }

        override fun captureScreen(commandId: String): String {
            val prov = store.load() ?: return "failed:not_provisioned"
            val activity = resumed?.get() ?: return "failed:no_window" // no window attached
            val grab = ScreenGrab(main)
            val shot = grab.grab(activity) ?: return "failed:copy"
            // Fit the encoded frame and its report body within the size limit.
            val out = CaptureBodies.fit(
                shot.bitmap.width, shot.bitmap.height, shot.video,
                { w, h, q -> grab.jpeg(shot.bitmap, w, h, q) },
                { f ->
                    CaptureBodies.body(
                        prov.deviceId, prov.deviceName, prov.householdId, prov.householdName,
                        BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, channelOnScreen, commandId, f,
                        Instant.now().toString())
                },
            )
            // The bitmap is recycled only after fit, because fit's encoder callback still reads
            // it.
            shot.bitmap.recycle()
            if (out == null) return "failed:too_large"
            val (f, body) = out
            // An unsent capture is dropped, never queued.
            return if (office.postReport(prov, "incident", body))
                "uploaded:${f.width}x${f.height}:q${f.quality}:video_${f.video}"
            else "failed:upload"
        }

        // Full local reset with the final acks reported to the office, then the
        // check-in loop is reset and the activation screen is shown.
        override fun deprovision(finalAcks: List<Ack>) {
            val prov = store.load()
            Deprovisioner(
                identity,
                { acks ->
                    prov != null && office.checkIn(prov, BuildConfig.VERSION_NAME,
                        BuildConfig.VERSION_CODE, acks, commands.lastExecutedId()) != null
                },
            ).run(finalAcks)
            // The check-in loop is reset only after the local wipe and the final report have run.
            checkIn.reset()
            main.post {
                // NEW_TASK is required to start an activity from the application context.
                // CLEAR_TASK drops any existing back stack.
                startActivity(Intent(this@TvApp, ActivationActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }

    }

    companion object {
        const val PREF_LAST_CHANNEL = "last_channel"
        const val PREF_RESYNC_PENDING = "resync_pending"
        // Extra on the restart intent: resume the last channel.
        const val EXTRA_RESUME_LAST = "resume_last"
    }
}
