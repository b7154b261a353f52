/*
 * Builds the TV screens' views and drawables from a theme, converting every size from a 1920×1080
 * design canvas into real pixels through the display-height factor u. Factory methods such as
 * pill, transportPill, actionButton and picture create a view, give it fresh GradientDrawables
 * from rounded or gradient, and attach focus listeners that swap fill, scale and elevation as the
 * remote moves focus. Companion colour helpers (blend, withAlpha, luminance, darken) derive the
 * rest, focus and label colours from the theme so controls stay readable on any palette. Sizes
 * passed to text, rounded and px are design units, so passing already-scaled pixels would scale
 * them twice.
 */
package com.pelnenix.player.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnenix.player.R
import com.pelnenix.player.core.ThemePack
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * TV drawing + scaling utilities shared by every screen.
 *
 * The whole UI is authored on a 1920×1080 design canvas and scaled by the live display height, so everything stays
 * proportionally correct on 720p boxes and 4K TVs alike.
 */
class TvKit(val ctx: Context, val theme: ThemePack) {

    /**
     * Display metrics are read once at construction, so wPx, hPx and u keep the size seen then.
     */
    private val dm: DisplayMetrics = ctx.resources.displayMetrics
    val wPx: Int = dm.widthPixels
    /**
     * u is hPx / 1080: a 720-high display gives 0.667 and a 2160-high one gives 2.0, so px(36)
     * becomes 24 on 720p and 72 on 4K.
     */
    val hPx: Int = dm.heightPixels
    /** scale factor relative to the 1080p design canvas */
    val u: Float = hPx / 1080f

    /** design px (1080p reference) → real px */
    fun px(v: Number): Int = (v.toFloat() * u).roundToInt()

    /**
     * sizePx is a design size multiplied by u and applied as raw pixels, so no sp or density
     * scaling is added on top; overflow beyond maxLines is cut with a trailing ellipsis.
     */
    fun text(sizePx: Float, color: Int = theme.text, bold: Boolean = false, lines: Int = 1): TextView = TextView(ctx).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * u)
        setTextColor(color)
        typeface = if (bold) Typeface.create("sans-serif-medium", Typeface.BOLD) else Typeface.create("sans-serif", Typeface.NORMAL)
        includeFontPadding = false
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * The radius is scaled by u here and the stroke width goes through px; the stroke is only set
     * when strokePx is positive, so the default draws a plain fill.
     */
    fun rounded(color: Int, radiusPx: Float, strokePx: Int = 0, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radiusPx * u
            if (strokePx > 0) setStroke(px(strokePx), stroke)
        }

    /** a focusable view: given normal + focused fills (returning a fresh drawable per call — one can't be shared
     *  across states) and a focus scale. */
    fun focusable(v: View, normal: () -> Drawable, focused: () -> Drawable, lift: Float = 1f) {
        // The view can take focus from the D-pad but not from touch, so a tap clicks directly
        // instead of first taking focus.
        v.isFocusable = true
        v.isFocusableInTouchMode = false
        v.isClickable = true
        // The listener only runs on a focus change, so the resting fill has to be installed up
        // front.
        v.background = normal()
        // Each change calls a factory again, giving every state its own drawable; the focused view
        // is scaled by lift and raised by 12 design px of elevation. A later
        // setOnFocusChangeListener on the same view replaces this listener.
        v.setOnFocusChangeListener { view, hasFocus ->
            view.background = if (hasFocus) focused() else normal()
            view.scaleX = if (hasFocus) lift else 1f
            view.scaleY = if (hasFocus) lift else 1f
            view.elevation = if (hasFocus) px(12).toFloat() else 0f
        }
    }

    /** readable foreground for accent-filled controls: the theme background on bright accents (L > 0.45), else white. */
    val onAccent: Int get() = if (luminance(theme.accent) > 0.45f) theme.background else Color.WHITE

    /**
     * The panel colour is 16% of the way from the background toward the surface colour and is
     * recomputed on every read.
     */
    val panel: Int get() = blend(theme.background, theme.surface, 0.16f)

    /** pill button: accent (primary) or translucent surface fill at rest; on focus a lighter fill with an accent
     *  ring, a slight lift and the theme background as label colour. */
    fun pill(label: String, desc: String = label, primary: Boolean = false, onPress: () -> Unit): Button {
        // Primary pills rest on the accent, so their label uses onAccent; this colour is restored
        // whenever focus leaves.
        val restText = if (primary) onAccent else theme.text
        val b = Button(ctx).apply {
                text = label; contentDescription = desc; isAllCaps = false
                setTextSize(TypedValue.COMPLEX_UNIT_PX, u * 28f)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(restText)
                minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
                setPadding(px(36), px(14), px(36), px(14))
                stateListAnimator = null
            }

            // Secondary pills rest on the surface at alpha 230 (about 90% opaque). The focus fill
            // is halfway from the text colour to white: a text channel of 128 becomes 128 + 127 ×
            // 0.5 = 191.5, rounded to 192.
            val restBg = if (primary) theme.accent else withAlpha(theme.surface, 230)
            val focBg = blend(theme.text, Color.WHITE, 0.5f)
            val normal: () -> GradientDrawable = { rounded(restBg, 40f, 2, withAlpha(theme.text, 34)) }
            val focused: () -> GradientDrawable = { rounded(focBg, 40f, 4, theme.accent) }
            // focusable sets the focus flags and the first background. The listener set just after
            // it replaces the one focusable installed, repeating the same fill, scale and
            // elevation and also switching the label colour.
            focusable(b, normal, focused, 1.06f)
            b.setOnFocusChangeListener { v, hasFocus ->
                v.background = if (hasFocus) focused() else normal()
                v.scaleX = if (hasFocus) 1.06f else 1f
                v.scaleY = if (hasFocus) 1.06f else 1f
                v.elevation = if (hasFocus) px(12).toFloat() else 0f
                // The focused label takes the theme background colour so it contrasts with the
                // lightened focus fill.
                b.setTextColor(if (hasFocus) theme.background else restText)
            }

            b.setOnClickListener { onPress() }
            return b
    }

    /** transport text pill: translucent pill at rest, lighter fill with an accent ring on focus. */
    fun transportPill(label: String, desc: String = label, primary: Boolean = false,
                                        onPress: () -> Unit): Button {
        // Same scheme as pill but bigger: 31 design-px text, 46/18 padding, radius 46, a 1.08 lift
        // and 14 px of elevation.
        val restText = if (primary) onAccent else theme.text
        val b = Button(ctx).apply {
                text = label; contentDescription = desc; isAllCaps = false
                setTextSize(TypedValue.COMPLEX_UNIT_PX, u * 31f)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(restText)
                minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
                setPadding(px(46), px(18), px(46), px(18))
                stateListAnimator = null
            }
            val restBg = if (primary) theme.accent else withAlpha(theme.surface, 217)
            val focBg = blend(theme.text, Color.WHITE, 0.5f)
                // New rounded drawables are built on every focus change, so no drawable is shared
                // between states.
                b.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) rounded(focBg, 46f, 4, theme.accent)
            else rounded(restBg, 46f, 2, withAlpha(theme.text, 51))
            v.scaleX = if (hasFocus) 1.08f else 1f; v.scaleY = if (hasFocus) 1.08f else 1f
            v.elevation = if (hasFocus) px(14).toFloat() else 0f
            b.setTextColor(if (hasFocus) theme.background else restText)
        }
        // The flags and the resting background are set by hand rather than through focusable, so
        // this focus listener is the only one the button has.
        b.background = rounded(restBg, 46f, 2, withAlpha(theme.text, 51))
        b.isFocusable = true; b.isFocusableInTouchMode = false; b.isClickable = true
            b.setOnClickListener { onPress() }
            return b
    }

    /** circular transport button with a vector [ChromeIconDrawable] foreground; on focus `labelView` shows `label`. */
    fun transportDisc(icon: ChromeIconDrawable.Kind, desc: String, label: () -> String, labelView: TextView?,
                                        big: Boolean = false, onPress: () -> Unit): Button {
        // The label text, padding and minimum sizes are all cleared, so the disc's size comes only
        // from the caller's layout params and the icon is drawn as the foreground.
        val b = Button(ctx).apply {
                text = ""; contentDescription = desc
                minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0; setPadding(0, 0, 0, 0)
                stateListAnimator = null
            }
            // Both ovals are created once per button and reused on every focus change. At rest the
            // fill is a dark colour at alpha 140 with a faint white 2 px ring; on focus it is
            // alpha 230 with a solid 4 px white ring.
            val restBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(withAlpha(0xFF0A0E16.toInt(), 140)); setStroke(px(2), withAlpha(Color.WHITE, 46)) }
            val focBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(withAlpha(0xFF1B2A44.toInt(), 230)); setStroke(px(4), Color.WHITE) }
            b.background = restBg
            // The foreground icon is drawn over whichever background is current, so it stays
            // visible in both states.
            b.foreground = ChromeIconDrawable(icon, Color.WHITE)
            b.isFocusable = true; b.isFocusableInTouchMode = false; b.isClickable = true
            b.setOnFocusChangeListener { v, hasFocus ->
                v.background = if (hasFocus) focBg else restBg
                v.scaleX = if (hasFocus) 1.1f else 1f; v.scaleY = if (hasFocus) 1.1f else 1f
                v.elevation = if (hasFocus) px(12).toFloat() else 0f
                // label is evaluated at focus time, so the shown text reflects state at that
                // moment. Nothing is written on blur, so the label view keeps the last text.
                if (hasFocus && labelView != null) labelView.text = label()
            }
            b.setOnClickListener { onPress() }
            return b
    }

    /** a modal action button (icon + label + optional sub-label), tagged with `tag`. */
    fun actionButton(label: String, icon: String?, tag: String, light: Boolean = true, sub: String? = null,
                                       onPress: () -> Unit): LinearLayout {
        // Light buttons use the halfway text-to-white fill with the theme background as the label
        // colour; dark ones use the surface at alpha 240 with the theme text colour.
        val fill = if (light) blend(theme.text, Color.WHITE, 0.5f) else withAlpha(theme.surface, 240)
            val labelCol = if (light) theme.background else theme.text
            val b = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(px(26), px(14), px(32), px(14))
                minimumHeight = px(60)
                this.tag = tag; contentDescription = label
            }
            // Without an icon, the label column starts right at the left padding.
            if (icon != null) {
                b.addView(ImageView(ctx).apply { setImageDrawable(Icons.of(icon, labelCol)) }, LinearLayout.LayoutParams(px(30), px(30)).apply { rightMargin = px(16) })
            }
            val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            col.addView(text(24f, labelCol, bold = true).apply { setText(label) })
            // The sub-label is 17 design px in the label colour at alpha 176 (about 69%), 4 px
            // below the label.
            if (sub != null) col.addView(text(17f, withAlpha(labelCol, 176), bold = false).apply {
                setText(sub); setPadding(0, px(4), 0, 0)
            })
            b.addView(col)
            // Both states share the same fill; focus only widens the border from 1 to 4 px,
            // switches it to the accent colour and lifts the row by 1.05.
            focusable(b, { rounded(fill, 12f, 1, withAlpha(theme.text, 48)) }, { rounded(fill, 12f, 4, theme.accent) }, 1.05f)
            b.setOnClickListener { onPress() }
            return b
    }

    /** the brand mark (bundled `brand_bowtie` asset) on a dark rounded tile. */
    fun brandMark(sizePx: Int): FrameLayout = FrameLayout(ctx).apply {
        // Scaling the corner radius with the tile size keeps the same shape at any size: 12 at
        // size 52, so 24 at 104, before rounded multiplies by u.
        background = rounded(0xFF101A4A.toInt(), 12f * sizePx / 52f)     // the mark's dark ground, proportioned to the icon
        // Clipping to the outline keeps the image inside the rounded corners.
        clipToOutline = true
        // The image is inset on each side by 8% of sizePx, which is 8 design px for a 100 tile.
        val img = ImageView(ctx).apply {
            setImageResource(R.drawable.brand_bowtie)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = WORDMARK
        }
        // ~8% inset
        addView(img, FrameLayout.LayoutParams(-1, -1).apply { val p = px(sizePx * 0.08f); setMargins(p, p, p, p) })
    }

    /** brand block: the branded mark + "PelneNix" wordmark + optional second line; `wordPx` scales both the
     *  wordmark and the smaller line beneath it. */
    fun brand(markPx: Int, wordPx: Float, second: String?): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // brandMark gets the unscaled markPx because it converts its own sizes; only the layout
        // params here are converted with px.
        addView(brandMark(markPx), LinearLayout.LayoutParams(px(markPx), px(markPx)))
        // The gap between mark and wordmark is 30% of the mark size.
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(px(markPx * 0.3f), 0, 0, 0) }
        col.addView(text(wordPx, theme.text, true).apply { text = WORDMARK })
        // The second line is 74% of the wordmark size, which is 29.6 for a wordPx of 40, drawn in
        // the dim text colour.
        if (second != null) col.addView(text(wordPx * 0.74f, theme.textDim, false).apply { text = second; setPadding(0, px(4), 0, 0) })
        addView(col)
    }

    /** deterministic accent colour from a name (avatars + monograms) */
    fun nameColor(name: String): Int {
        // A String's hashCode depends only on its characters, so the same name always lands on the
        // same one of eight hues, with fixed saturation 0.62 and value 0.42.
        val hues = floatArrayOf(214f, 262f, 330f, 12f, 38f, 152f, 188f, 286f)
        val h = hues[abs(name.hashCode()) % 8]
        return Color.HSVToColor(floatArrayOf(h, 0.62f, 0.42f))
    }

    /** top→bottom 2-stop gradient. One per call — a Drawable must never be shared across views/states. */
    fun gradient(top: Int, bottom: Int): Drawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom))

    /** Poster-slot view with a monogram (name + gradient from the name's colour) shown until the image loads.
     *  Kept as ONE view so grid recycling can't pair a fresh tile with a stale image. `logo` fits the art and pads it
     *  inside the tile unless [fill] is set. */
    fun picture(url: String?, name: String, radius: Float, monogramPx: Float,
                        logo: Boolean = false, fill: Boolean = false): FrameLayout {
        // The background is a diagonal gradient from the name colour to its darkened form, so a
        // tile with no url keeps this monogram look.
        val root = FrameLayout(ctx).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(nameColor(name), darken(nameColor(name)))).apply { cornerRadius = u * radius }
                clipToOutline = true
            }
            // The monogram wraps to at most two lines, with a soft shadow behind the white text.
            val mono = text(monogramPx, Color.WHITE, bold = true, lines = 2).apply {
                text = name; gravity = Gravity.CENTER
                setPadding(px(16), 0, px(16), 0)
                setShadowLayer(u * 6f, 0f, 0f, 0x66000000)
            }
            root.addView(mono, FrameLayout.LayoutParams(-1, -1))

            // The image view is added hidden on top of the monogram. The monogram is hidden and
            // the image shown only inside the Pictures.into callback, so until that runs the
            // monogram stays visible.
            if (url != null) {
                val corner = u * radius
                // Logos get half the corner radius of posters.
                val iv = RoundedImage(ctx, if (logo) corner * 0.5f else corner).apply {
                        scaleType = if (logo) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                        visibility = View.GONE
                    }
                    root.addView(iv, FrameLayout.LayoutParams(-1, -1).apply {
                            // The logo inset is radius × 1.6 × u, so radius 20 gives 32 px at u =
                            // 1. fill removes the inset.
                            if (logo) { val pad = if (fill) 0 else (u * radius * 1.6f).roundToInt(); setMargins(pad, pad, pad, pad) }
                        })
                    Pictures.into(url, iv) {
                    mono.visibility = View.GONE
                    iv.visibility = View.VISIBLE
                    // For logos the name gradient is swapped for a fill 2% lighter than the
                    // surface. radius is passed unscaled because rounded applies u itself.
                    if (logo) root.background = rounded(blend(theme.surface, Color.WHITE, 0.02f), radius)
                }
            }
            return root
    }

    companion object {
        const val WORDMARK = "Infinite4KTV"

        /**
         * Weights the gamma-encoded channels by Rec. 709 coefficients and ignores alpha, giving 0
         * to 1: white is 1.0 and pure red is 0.2126.
         */
        fun luminance(c: Int): Float =
            (Color.red(c) * 0.2126f + Color.green(c) * 0.7152f + Color.blue(c) * 0.0722f) / 255f

        /** per-channel linear mix of `a` toward `b` by `f`; the result is opaque */
        fun blend(a: Int, b: Int, f: Float): Int = Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * f).roundToInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * f).roundToInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).roundToInt()
        )

        /**
         * Hue and saturation are kept and brightness drops to 45%, so a value of 0.42 becomes
         * 0.189.
         */
        fun darken(c: Int): Int {
            val f = FloatArray(3); Color.colorToHSV(c, f); f[2] *= 0.45f; return Color.HSVToColor(f)
        }

        /**
         * Layers draw in argument order, so the first drawable is at the bottom.
         */
        fun layered(vararg d: Drawable): Drawable = LayerDrawable(arrayOf(*d))

        fun solid(c: Int): Drawable = ColorDrawable(c)

        /**
         * The RGB bits are kept and the alpha byte is replaced: 0xFF112233 with 230 gives
         * 0xE6112233.
         */
        fun withAlpha(c: Int, a: Int): Int = (c and 0xFFFFFF) or (a shl 24)
    }
}
