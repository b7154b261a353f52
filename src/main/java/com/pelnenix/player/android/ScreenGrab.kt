/*
 * Captures the given activity's screen as one bitmap. copy() posts each PixelCopy request to the
 * main handler and blocks the calling thread until the callback or a timeout. grab() uses it
 * twice, once for the window and once for the first visible SurfaceView, and composes both onto a
 * new black frame. jpeg() scales and compresses a result. Because copy() waits on a latch that is
 * counted down on the handler's thread, grab() run on that same thread cannot get a result in time
 * and returns null.
 */
package com.pelnenix.player.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Screen capture via PixelCopy. The window copy leaves the SurfaceView's video plane
 * empty, so the first visible SurfaceView is copied separately and drawn onto a black
 * frame at its window position, with the window content drawn over it.
 */
class ScreenGrab(private val main: Handler) {

    /**
     * video is "none", "copied", or "failed:" followed by the PixelCopy result code of the surface
     * copy.
     */
    class Grab(val bitmap: Bitmap, val video: String)

    /** Screen or null (if something hangs/fails). Caller owns & recycles the bitmap. */
    fun grab(act: Activity): Grab? {
        /**
         * Returning null without a window or a laid-out decor view avoids asking createBitmap for
         * a zero-size bitmap, which it rejects.
         */
        val w = act.window ?: return null
        val root = w.decorView
        if (root == null || root.width <= 0 || root.height <= 0) return null

        // 1) The window contents, without the video plane
        val ui = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        /**
         * Any result other than SUCCESS, including Int.MIN_VALUE from a timeout, ends the grab
         * with null.
         */
        if (copy { r -> PixelCopy.request(w, ui, r, main) } != PixelCopy.SUCCESS) return null

        // 2) The video separately (on the surface)
        /**
         * The frame matches the decor view, and is filled black so areas the video does not cover
         * stay black.
         */
        val frame = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        canvas.drawColor(Color.BLACK)
        val sv = findSurface(root)
        /**
         * A copy is attempted only when a visible surface exists, has a size and holds a valid
         * Surface; otherwise the status is "none".
         */
        val video = when {
            sv == null -> "none"
            sv.width <= 0 || sv.height <= 0 -> "none"
            // Comparing with != true treats a missing Surface the same as an invalid one.
            sv.holder.surface?.isValid != true -> "none"
            else -> {
                val vb = Bitmap.createBitmap(sv.width, sv.height, Bitmap.Config.ARGB_8888)
                val r = copy { res -> PixelCopy.request(sv, vb, res, main) }
                (if (r == PixelCopy.SUCCESS) {
                    // The window location uses the same coordinates as the window copy. For
                    // example, a 1280x720 surface at (320, 180) is drawn into Rect(320, 180, 1600,
                    // 900).
                    val loc = IntArray(2).also { sv.getLocationInWindow(it) }
                    canvas.drawBitmap(
                        vb,
                        null,
                        Rect(loc[0], loc[1], loc[0] + sv.width, loc[1] + sv.height),
                        null
                    )
                    "copied"
                } else "failed:$r")
                    .also { vb.recycle() }
            }
        }
        /**
         * The window copy is drawn last, so the UI sits above the video, which shows only where
         * the window pixels are transparent.
         */
        canvas.drawBitmap(ui, 0f, 0f, null)
        ui.recycle()
        return Grab(frame, video)
    }

    /** Scale + JPEG. Bitmap stays with the caller. */
    fun jpeg(src: Bitmap, w: Int, h: Int, q: Int): ByteArray {
        // When the size already matches, src itself is compressed, so the identity check below
        // leaves it alone.
        val dst = if (src.width == w && src.height == h) src
        else Bitmap.createScaledBitmap(src, w, h, true)
        val out = ByteArrayOutputStream()
        dst.compress(Bitmap.CompressFormat.JPEG, q, out)
        // Only the scaled copy made here is recycled, never the caller's bitmap.
        if (dst !== src) dst.recycle()
        return out.toByteArray()
    }

    /** Posts the PixelCopy request to the main handler and waits up to 3 s for the
     *  result; returns Int.MIN_VALUE if none arrived in time. */
    private fun copy(req: (PixelCopy.OnPixelCopyFinishedListener) -> Unit): Int {
        val latch = CountDownLatch(1)
        var result = Int.MIN_VALUE
        // Passing main as the listener handler means the callback also runs on the handler's
        // thread, not on the waiting one.
        main.post {
            runCatching {
                // result is written before countDown, so the waiting thread sees it once await
                // returns.
                req(PixelCopy.OnPixelCopyFinishedListener { r -> result = r; latch.countDown() })
            }.onFailure {
                // If the request throws, the latch is released at once and result stays
                // Int.MIN_VALUE.
                latch.countDown()
            }
        }
        // The await outcome is ignored. After a timeout, result still holds Int.MIN_VALUE, which
        // is not a PixelCopy status.
        latch.await(3000, TimeUnit.MILLISECONDS)
        return result
    }

    /**
     * Depth-first search in child order. It tests only the view's own visibility flag; grab()
     * checks size and surface validity afterwards.
     */
    private fun findSurface(v: View): SurfaceView? {
        if (v is SurfaceView && v.visibility == View.VISIBLE) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            findSurface(v.getChildAt(i))?.let { return it }
        }
        return null
    }
}
