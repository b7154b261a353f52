/*
 * Icons.of builds a drawable for one glyph name and colour. On each draw, the shorter side of the
 * bounds is mapped onto a 48-unit square centred in the bounds, and the drawing goes into an
 * offscreen layer. The name then picks which shapes are painted with the fill, line and clear
 * paints. Alpha given to setAlpha is held and applied to both colour paints on the next draw,
 * while setColorFilter has no effect.
 */
package com.pelnenix.player.android

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * The icon set, as code: each glyph is drawn live on a 48-unit grid at the
 * colour it is asked for. An unknown name draws a dot, which is a loud bug
 * rather than a quiet wrong glyph.
 */
class Icons private constructor(private val name: String, private val colorInt: Int) : Drawable() {

    /**
     * Solid shapes; its colour and alpha are set again at the start of every draw.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * CLEAR turns covered pixels transparent, so it punches holes in shapes drawn earlier in the
     * same glyph.
     */
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    /**
     * Range 0 to 255 and starts fully opaque, so icons draw solid until setAlpha is called.
     */
    private var alphaV = 255

    override fun draw(c: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // Example: bounds of 96 by 64 give s = 64 / 48 ≈ 1.33, so the glyph is 64 by 64 and the
        // translate below shifts it right by (96 - 64) / 2 = 16.
        val s = minOf(b.width(), b.height()) / 48f
        // The layer confines CLEAR to this glyph's pixels; without it the holes would also erase
        // whatever the canvas already held beneath the icon.
        val layer = c.saveLayer(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), null)
        c.translate(b.left + (b.width() - 48 * s) / 2f, b.top + (b.height() - 48 * s) / 2f)
        c.scale(s, s)
        fill.color = colorInt
        fill.alpha = alphaV
        line.color = colorInt
        line.alpha = alphaV
        // Reset on each draw because the search branch raises the width to 4 on this shared paint,
        // and that would otherwise carry into later draws.
        line.strokeWidth = 3.6f
        when (name) {
            "heart", "favorites" -> c.drawPath(heart(), fill)
            "heart-outline" -> c.drawPath(heart(), line)
            "play" -> c.drawPath(Path().apply { moveTo(14f, 8f); lineTo(40f, 24f); lineTo(14f, 40f); close() }, fill)
            "search" -> {
                line.strokeWidth = 4f
                c.drawCircle(20f, 20f, 12f, line)
                c.drawLine(29f, 29f, 41f, 41f, line)
            }
            "settings" -> {
                // Eight teeth at 45° steps, each rotated about the centre (24, 24).
                for (i in 0 until 8) {
                    c.save(); c.rotate(i * 45f, 24f, 24f)
                    c.drawRoundRect(RectF(20f, 3f, 28f, 13f), 1.5f, 1.5f, fill)
                    c.restore()
                }
                c.drawCircle(24f, 24f, 14f, fill)
                // Clearing the middle of the filled disc leaves a ring with teeth.
                c.drawCircle(24f, 24f, 6f, clear)
            }
            "info" -> {
                c.drawCircle(24f, 24f, 20f, fill)
                c.drawCircle(24f, 14.5f, 3f, clear)
                c.drawRoundRect(RectF(21.5f, 20f, 26.5f, 35f), 1.5f, 1.5f, clear)
            }
            "live" -> {
                c.drawRoundRect(RectF(5f, 13f, 43f, 41f), 4f, 4f, line)
                c.drawLine(17f, 5f, 24f, 12f, line)
                c.drawLine(31f, 5f, 24f, 12f, line)
                c.drawPath(Path().apply { moveTo(20f, 20f); lineTo(31f, 27f); lineTo(20f, 34f); close() }, fill)
            }
            "guide" -> {
                c.drawRoundRect(RectF(5f, 8f, 43f, 40f), 4f, 4f, line)
                c.drawLine(5f, 18f, 43f, 18f, line)
                c.drawLine(5f, 29f, 43f, 29f, line)
                c.drawLine(17f, 8f, 17f, 40f, line)
            }
            "movies" -> {
                c.drawRoundRect(RectF(5f, 19f, 43f, 41f), 2.5f, 2.5f, fill)
                c.drawPath(Path().apply { moveTo(5f, 9f); lineTo(43f, 9f); lineTo(43f, 16f); lineTo(5f, 16f); close() }, fill)
                // Four punched-out stripe slits give it the clapper read.
                for (k in floatArrayOf(12f, 21f, 30f, 39f)) {
                    // Each slit is a slanted band whose top runs from k to k + 4 and whose bottom
                    // runs from k - 4 to k.
                    c.drawPath(Path().apply { moveTo(k, 9f); lineTo(k + 4f, 9f); lineTo(k, 16f); lineTo(k - 4f, 16f); close() }, clear)
                }
            }
            "series" -> {
                c.drawRoundRect(RectF(5f, 8f, 43f, 34f), 3f, 3f, line)
                c.drawLine(16f, 41f, 32f, 41f, line)
            }
            "videos" -> {
                c.drawRoundRect(RectF(4f, 10f, 44f, 38f), 9f, 9f, fill)
                c.drawPath(Path().apply { moveTo(20f, 17f); lineTo(31f, 24f); lineTo(20f, 31f); close() }, clear)
            }
            "sports" -> {
                c.drawCircle(24f, 24f, 18f, line)
                // A centre patch stands in for the pentagon panels.
                c.drawPath(Path().apply { moveTo(24f, 16f); lineTo(31f, 21f); lineTo(28f, 29f); lineTo(20f, 29f); lineTo(17f, 21f); close() }, fill)
            }
            "record" -> { c.drawCircle(24f, 24f, 18f, line); c.drawCircle(24f, 24f, 10f, fill) }
            "vault" -> {
                // Shackle + body + keyhole — a padlock, the literal "vault" read.
                c.drawArc(RectF(14f, 4f, 34f, 26f), 180f, 180f, false, line)
                c.drawLine(14f, 15f, 14f, 21f, line)
                c.drawLine(34f, 15f, 34f, 21f, line)
                c.drawRoundRect(RectF(9f, 20f, 39f, 44f), 3f, 3f, fill)
                c.drawCircle(24f, 30f, 3.5f, clear)
                c.drawRect(22.5f, 30f, 25.5f, 38f, clear)
            }
            "recordings" -> {
                // A tape frame with a punched-out "DVR" badge.
                c.drawRoundRect(RectF(4f, 11f, 44f, 37f), 3f, 3f, fill)
                // Copying the clear paint makes the text erase the frame. Its size is in grid
                // units, so it scales with the canvas.
                val badge = Paint(clear).apply { textSize = 13f; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER; letterSpacing = 0.06f }
                c.drawText("DVR", 24f, 29f, badge)
            }
            "home" -> {
                // A grid of tiles.
                c.drawRoundRect(RectF(5f, 5f, 22f, 27f), 2.5f, 2.5f, fill)
                c.drawRoundRect(RectF(26f, 5f, 43f, 17f), 2.5f, 2.5f, fill)
                c.drawRoundRect(RectF(26f, 21f, 43f, 43f), 2.5f, 2.5f, fill)
                c.drawRoundRect(RectF(5f, 31f, 22f, 43f), 2.5f, 2.5f, fill)
            }
            "chevron" -> c.drawPath(Path().apply { moveTo(18f, 12f); lineTo(30f, 24f); lineTo(18f, 36f) }, line)
            else -> c.drawCircle(24f, 24f, 9f, fill) // An unknown name makes a LOUD dot, not a quiet wrong glyph.
        }
        // Restoring to this count also undoes the translate and scale, and it composites the layer
        // onto the canvas.
        c.restoreToCount(layer)
    }

    private fun heart() = Path().apply {
        // The outline starts at the bottom point, rises through the left lobe to the notch at (24,
        // 13), crosses the right lobe and returns to the point.
        moveTo(24f, 42f); cubicTo(8f, 31f, 3f, 22f, 6f, 14f)
        cubicTo(9f, 6f, 20f, 5f, 24f, 13f)
        cubicTo(28f, 5f, 39f, 6f, 42f, 14f)
        cubicTo(45f, 22f, 40f, 31f, 24f, 42f)
        close()
    }

    /**
     * The alpha is only stored here, so invalidateSelf is needed to get a redraw that uses it.
     */
    override fun setAlpha(alpha: Int) { alphaV = alpha; invalidateSelf() }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    companion object {
        /**
         * Every call returns a new instance with its own paints and alpha, so setAlpha on one icon
         * does not affect another.
         */
        fun of(name: String, color: Int): Drawable = Icons(name, color)
    }
}
