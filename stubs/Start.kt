/*
 * The start example (not a test; the test command does not run it): starts the office stand-in,
 * launches the app at LauncherActivity in its Robolectric host and follows each screen it opens.
 * On the activation screen a code given with -Dcode=... is typed and Activate pressed. Prints the
 * activity reached and its visible texts, and saves the screen to target/screen.png.
 *   mvn -q test -Dtest=Start [-Dcode=PARK-2024]
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenix.player.android.ActivationActivity
import com.pelnenix.player.android.LauncherActivity
import com.pelnenix.player.android.TvApp
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        Office.start()
        val code = System.getProperty("code")?.takeIf { it.isNotBlank() }
        var screen: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        var typed = false
        while (true) {
            settle()
            if (screen is ActivationActivity && code != null && !typed) {
                screen.code.setText(code)
                screen.go.performClick()
                typed = true
                continue
            }
            val next: Intent = shadowOf(screen).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(cls, next).setup().get()
        }
        println("Activity: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    /** Lets the app's background thread and the main looper run until both are quiet. */
    private fun settle() {
        val app = RuntimeEnvironment.getApplication() as TvApp
        repeat(6) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val done = java.util.concurrent.CountDownLatch(1)
            app.bg.post { done.countDown() }
            done.await(20, java.util.concurrent.TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text.toString().takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @BeforeClass @JvmStatic fun host() = AndroidKeyStoreStub.install()
    }
}
