package com.pelnenix.player.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.widget.ImageView

/** ImageView that clips its drawing to a rounded rectangle of radius r;
    clipPath on the draw only touches the image itself. */
class RoundedImage(ctx: Context, private val r: Float) : ImageView(ctx) {
    private val path = Path()
    override fun onDraw(canvas: Canvas) {
        path.reset()
        // Rebuilt on every draw so size changes are picked up.
        path.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        // Drops the clip so later drawing on the shared canvas is unclipped.
        canvas.restoreToCount(save)
    }
}
