package com.pelnenix.player.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenix.player.core.Provisioning
import java.time.Duration
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.Office

/** The host set-up every app test runs on: the stand-in keystore and a fresh office. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: TvApp get() = RuntimeEnvironment.getApplication() as TvApp

    @Before fun office() { Office.start() }

    /** A device provisioned at the office and saved as this TV's. */
    fun provision(): Provisioning = Provisioning.fromJson(Office.provisionDevice()).also { app.store.save(it) }

    /** Runs the main looper while the app's background thread works, until both are quiet. */
    fun settle(rounds: Int = 4) {
        repeat(rounds) {
            val done = java.util.concurrent.CountDownLatch(1)
            app.bg.post { done.countDown() }
            while (!done.await(5, java.util.concurrent.TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Every visible text under [v], in layout order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity): List<String> = texts(a.window.decorView)

    /** The first view under [v] whose text or content description is [label]. */
    fun find(v: View, label: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if ((v is TextView && v.text.toString() == label) || v.contentDescription?.toString() == label) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    /** A provisioned TV's home screen, loaded from the office. */
    fun openHome(): HomeActivity {
        provision()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }
    }

    fun press(a: Activity, label: String) = press(a.window.decorView, label)

    /** Presses the view labelled [label] under [root], or the pressable row that holds it. */
    fun press(root: View, label: String) {
        val v = find(root, label) ?: error("no \"$label\" in ${texts(root)}")
        // A label inside a pressable row presses the row.
        var p: View = v
        while (!p.hasOnClickListeners() && p.parent is View) p = p.parent as View
        p.performClick()
    }

    companion object {
        @BeforeClass @JvmStatic fun host() = AndroidKeyStoreStub.install()
    }
}
