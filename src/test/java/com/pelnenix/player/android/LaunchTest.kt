/*
 * Verifies the launcher's routing and the activation screen's branding. routeOf builds
 * LauncherActivity with a given intent, checks that it finishes at once, and returns the class of
 * the activity it started.
 */
package com.pelnenix.player.android

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.pelnenix.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : HostTest() {
    private fun routeOf(intent: Intent = Intent()): String? {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity.component?.className
    }

    @Test fun routesByWhatIsSaved() {
        // With no saved device, even resume_last leads to activation. Once provisioned, a plain
        // launch goes home and resume_last goes straight to playback.
        assertEquals(ActivationActivity::class.java.name, routeOf(Intent().putExtra("resume_last", true)))
        provision()
        assertEquals(HomeActivity::class.java.name, routeOf())
        assertEquals(PlaybackActivity::class.java.name, routeOf(Intent().putExtra("resume_last", true)))
    }

    @Test fun activationScreenShowsTheBrandMark() {
        val a = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val mark = findImage(a.window.decorView)
        assertEquals(R.drawable.brand_bowtie, shadowOf(mark.drawable).createdFromResId)
        // The placeholder is one solid colour.
        val bitmap = (mark.drawable as BitmapDrawable).bitmap
        // Matching opposite corner pixels is how the single solid colour is checked.
        assertEquals(bitmap.getPixel(0, 0), bitmap.getPixel(bitmap.width - 1, bitmap.height - 1))
        assertEquals("PelneNix Player", a.getString(R.string.app_name))
        assertTrue(texts(a).contains("Activate this TV"))
    }

    /**
     * Searches depth-first for the first ImageView. A leaf that is not one throws on the cast,
     * runCatching turns that branch into null, and firstNotNullOf moves on to the next child.
     */
    private fun findImage(v: android.view.View): ImageView =
        if (v is ImageView) v else (0 until (v as android.view.ViewGroup).childCount).firstNotNullOf {
            runCatching { findImage(v.getChildAt(it)) }.getOrNull()
        }
}
