package com.pelnenix.player.android

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vector-drawn player-chrome glyphs. Geometry is laid out on a 100-unit grid scaled to
 * 62% of the smaller bounds side and centred in the bounds.
 */
class ChromeIconDrawable(
    private val kind: Kind,
    private val ink: Int = Color.WHITE,
    private val accent: Int = 0xFFF03A37.toInt(),
) : Drawable() {

    enum class Kind { BACK15, PLAY, PAUSE, FWD15, LIVE, GUIDE, FAV, FAV_ON, REPORT }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = ink }
    private val accentFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = accent }
    private val softFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = ink; alpha = 205 }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = ink; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val digitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = ink; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val cx = b.exactCenterX(); val cy = b.exactCenterY()
        // s is one grid unit in pixels: 96×96 bounds give 96 × 0.62 / 100 ≈ 0.595, so the 100-unit
        // grid spans about 59.5 px.
        val s = minOf(b.width(), b.height()) * 0.62f / 100f
        when (kind) {
            Kind.BACK15, Kind.FWD15 -> {
                val forward = kind == Kind.FWD15
                // The stroke paint is shared with REPORT, so each branch sets its own width before
                // drawing.
                stroke.strokeWidth = s * 8.5f
                val R = s * 31f
                val arc = RectF(cx - R, cy - R, cx + R, cy + R)
                // Angles run clockwise from 3 o'clock. Forward starts at 20° and sweeps 280° to
                // end at 300°. Back starts at 160° and sweeps −280° to end at 240°. These ends
                // must match endDeg below.
                if (forward) canvas.drawArc(arc, 20f, 280f, false, stroke) else canvas.drawArc(arc, 160f, -280f, false, stroke)
                val endDeg = if (forward) 300.0 else 240.0
                val endT = Math.toRadians(endDeg)
                val ex = cx + R * cos(endT).toFloat(); val ey = cy + R * sin(endT).toFloat()
                // Arrowhead points along the tangent at the arc's open end.
                val tang = Math.toRadians(endDeg + if (forward) 90.0 else -90.0)
                // The unit tangent (ux, uy) sets the tip direction, and (−uy, ux) is its
                // perpendicular for the base width.
                val ux = cos(tang).toFloat(); val uy = sin(tang).toFloat()
                val aw = s * 15f; val ah = s * 10f
                val tri = Path().apply {
                    moveTo(ex + ux * aw, ey + uy * aw)
                    // The base sits 0.4·aw behind the arc end, with half-width ah on each side, so
                    // the tip extends aw past the gap.
                    lineTo(ex - ux * aw * 0.4f - uy * ah, ey - uy * aw * 0.4f + ux * ah)
                    lineTo(ex - ux * aw * 0.4f + uy * ah, ey - uy * aw * 0.4f - ux * ah)
                    close()
                }
                canvas.drawPath(tri, fill)
                digitPaint.textSize = s * 30f
                // The baseline sits 10.5 units below centre so that 30-unit digits look vertically
                // centred.
                canvas.drawText("15", cx, cy + s * 10.5f, digitPaint)
            }
            Kind.PLAY -> {
                val tri = Path().apply {
                    moveTo(cx - 24f * s, cy - 31f * s)
                    lineTo(cx - 24f * s, cy + 31f * s)
                    lineTo(cx + 29f * s, cy)
                    close()
                }
                canvas.drawPath(tri, fill)
            }
            Kind.PAUSE -> {
                val w = 15f * s; val gap = 12f * s; val r = 6f * s
                canvas.drawRoundRect(RectF(cx - gap - w, cy - 30f * s, cx - gap, cy + 30f * s), r, r, fill)
                canvas.drawRoundRect(RectF(cx + gap, cy - 30f * s, cx + gap + w, cy + 30f * s), r, r, fill)
            }
            Kind.LIVE -> canvas.drawCircle(cx, cy, 15f * s, accentFill)
            Kind.GUIDE -> {
                val e = 25f * s; val d = 9f * s; val r = 6f * s
                for (ox in intArrayOf(-1, 1)) for (oy in intArrayOf(-1, 1)) {
                    // Squares on the negative side are shifted back by e, leaving a gap d centred
                    // on cx. For example, the left square spans cx − 4.5s − 25s to cx − 4.5s.
                    val x = cx + ox * d / 2f - if (ox < 0) e else 0f
                    val y = cy + oy * d / 2f - if (oy < 0) e else 0f
                    canvas.drawRoundRect(RectF(x, y, x + e, y + e), r, r, fill)
                }
            }
            Kind.FAV, Kind.FAV_ON -> {
                val p = if (kind == Kind.FAV_ON) accentFill else softFill
                // The lobe radius is slightly larger than the lobe offset, so the two circles
                // overlap and leave no notch at the top centre.
                val lobe = 16f * s; val lr = 16.5f * s; val top = cy - 13f * s
                canvas.drawCircle(cx - lobe, top, lr, p)
                canvas.drawCircle(cx + lobe, top, lr, p)
                val tri = Path().apply {
                    moveTo(cx - 31f * s, cy - 6f * s)
                    lineTo(cx + 31f * s, cy - 6f * s)
                    lineTo(cx, cy + 37f * s)
                    close()
                }
                canvas.drawPath(tri, p)
            }
            Kind.REPORT -> {
                stroke.strokeWidth = s * 8f
                val fx = cx - 17f * s; val fy = cy - 35f * s
                canvas.drawLine(fx, fy, fx, cy + 36f * s, stroke)
                val flag = Path().apply {
                    moveTo(fx, fy)
                    lineTo(cx + 27f * s, cy - 20f * s)
                    lineTo(fx, cy - 5f * s)
                    close()
                }
                canvas.drawPath(flag, fill)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha; accentFill.alpha = alpha; stroke.alpha = alpha
        // softFill keeps its 205/255 share of the requested alpha: 255 gives 205 and 128 gives
        // 102.
        digitPaint.alpha = alpha; softFill.alpha = alpha * 205 / 255
    }
    override fun setColorFilter(cf: ColorFilter?) {
        fill.colorFilter = cf; accentFill.colorFilter = cf; stroke.colorFilter = cf
        digitPaint.colorFilter = cf; softFill.colorFilter = cf
    }
    /**
     * The glyphs cover only part of the bounds and use anti-aliasing, so they are always reported
     * as translucent.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * This is the default size in pixels when the drawable is used without explicit bounds.
     */
    override fun getIntrinsicWidth(): Int = 96
    override fun getIntrinsicHeight(): Int = 96
}
