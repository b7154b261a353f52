/*
 * Loads remote images into ImageViews, keeping decoded bitmaps in an in-memory LRU cache and doing
 * fetch and decode on a three-thread background pool, with results applied on the main thread.
 * Each view's tag records the last URL requested for it, so a late result for a reused view is
 * cached but not shown. inFlight counts each submitted fetch until its main-thread post runs,
 * whether or not decoding succeeded.
 */
package com.pelnenix.player.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object Pictures {

    // Sized by bitmap bytes.
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Measuring entries in bytes makes the 24 MiB limit a byte budget; for example, a 1280x720
        // ARGB_8888 bitmap counts as 3,686,400.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * At most three fetches run at once and the rest queue; daemon threads do not keep the process
     * alive.
     */
    private val pool = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "pictures").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /** Loads that are submitted but not yet landed on the view. */
    val inFlight = AtomicInteger(0)

    fun into(url: String, view: ImageView, shown: () -> Unit) {
        // The tag is set before the cache check, so any older pending load for this view fails its
        // tag test.
        view.tag = url
        cache[url]?.let {
            view.setImageBitmap(it)
            // On a cache hit the callback runs synchronously; on a failed fetch it is never
            // called.
            shown()
            return
        }
        // The counter is incremented before submission and decremented in the posted finally, so
        // failed fetches also bring it back down.
        inFlight.incrementAndGet()
        pool.execute {
            // Any exception, such as a malformed URL, I/O error or timeout, becomes null.
            val bmp = runCatching { fetch(url) }.getOrNull()
            main.post {
                try {
                    if (bmp != null) {
                        cache.put(url, bmp)
                        if (view.tag == url) {
                            view.setImageBitmap(bmp)
                            shown()
                        }
                    }
                } finally {
                    inFlight.decrementAndGet()
                }
            }
        }
    }

    private fun fetch(url: String): Bitmap? {
        // Other schemes give null without any network call.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            useCaches = true
        }
        try {
            // Any status other than 200 gives null.
            if (conn.responseCode != 200) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            // Power-of-two downsampling that keeps the decoded width at 1280 or more.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // For a width of 5000, the sample becomes 2 and the image decodes 2500 wide; for a
            // width of 2000, the sample stays 1. If the bounds decode fails, outWidth is negative
            // and the loop does not run.
            while (opts.outWidth / (sample * 2) >= 1280) sample *= 2
            return BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } finally {
            conn.disconnect()
        }
    }
}
