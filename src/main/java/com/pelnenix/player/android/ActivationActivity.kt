/*
 * Shows a single centered card for entering an activation code and sends that code to
 * app.office.activate on app.bg, so the network call stays off the main thread. The Activate
 * button's enabled flag doubles as the in-flight guard: submit clears it, and done sets it again
 * for every result. On success the provisioning is saved before the result is posted back to
 * app.main. done then hands off to the check-in runner and HomeActivity, while a refusal or a
 * failure leaves the screen up with a message.
 */
package com.pelnenix.player.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnenix.player.core.ActivationResult
import com.pelnenix.player.BuildConfig

/**
 * First-run: nothing's saved yet, so this is the whole screen. One field and one button is the
 * entire flow.
 */
class ActivationActivity : Activity() {
    /**
     * These are assigned only in onCreate; other classes can read them but not replace them, and
     * any read before onCreate throws because they are lateinit.
     */
    lateinit var code: EditText
        private set
    lateinit var go: Button
        private set
    lateinit var message: TextView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kit = TvKit(this, Themes.current(PrefRows(app)))
        val theme = kit.theme

        val root = android.widget.FrameLayout(this).apply {
            setBackgroundColor(theme.background)
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = kit.rounded(kit.panel, 28f, 1, TvKit.withAlpha(theme.text, 34))
            setPadding(kit.px(88), kit.px(64), kit.px(88), kit.px(60))
        }

        card.addView(kit.brand(72, 38f, null), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        card.addView(kit.text(56f, bold = true).apply {
            text = "Activate this TV"
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = kit.px(40) })

        card.addView(kit.text(30f, theme.textDim, lines = 2).apply {
            text = "Enter your activation code"
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = kit.px(18) })

        code = EditText(this).apply {
            setTextColor(theme.text)
            setHintTextColor(TvKit.withAlpha(theme.textDim, 0x88))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, kit.u * 52f)
            typeface = android.graphics.Typeface.MONOSPACE
            letterSpacing = 0.12f
            gravity = Gravity.CENTER
            hint = "XXXX-XXXX"
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_DONE
            setSingleLine()
            setPadding(kit.px(32), kit.px(22), kit.px(32), kit.px(22))
            // The listener ignores the action id, so any editor action submits the code, and
            // returning true consumes it.
            setOnEditorActionListener { _, _, _ -> submit(); true }
            contentDescription = "Activation code"
        }
        // The two background builders differ only in the stroke: a thin translucent text-colored
        // one and a 3-wide accent one.
        kit.focusable(code,
            { kit.rounded(TvKit.blend(theme.background, theme.surface, 0.3f), 14f, 1, TvKit.withAlpha(theme.text, 51)) },
            { kit.rounded(TvKit.blend(theme.background, theme.surface, 0.3f), 14f, 3, theme.accent) })
        // Without this, requestFocus below would be refused whenever the device is in touch mode.
        code.isFocusableInTouchMode = true
        card.addView(code, LinearLayout.LayoutParams(kit.px(720), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = kit.px(44) })

        go = kit.pill("Activate", primary = true, onPress = { submit() })
        card.addView(go, LinearLayout.LayoutParams(kit.px(720), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = kit.px(28) })

        message = kit.text(30f, theme.text, bold = true, lines = 2).apply { gravity = Gravity.CENTER }
        card.addView(message, LinearLayout.LayoutParams(kit.px(720), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = kit.px(26) })

        root.addView(card, android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
        // Focus starts in the field, so the first key press types into it instead of moving focus
        // elsewhere.
        code.requestFocus()
    }

    private fun submit() {
        // The disabled button marks a request in flight; the editor action sends nothing then.
        if (!go.isEnabled) return
        // Surrounding spaces are dropped, so an entry of only spaces becomes empty and returns
        // without disabling the button or changing the message.
        val entered = code.text.toString().trim()
        if (entered.isEmpty()) return
        go.isEnabled = false
        message.text = "Checking…"
        app.bg.post {
            // Catching Throwable turns any failure into Unreachable, which carries only the
            // exception's class name, for example "IOException". Because of this, done always runs
            // and the button is always re-enabled.
            val result = try {
                app.office.activate(
                    entered,
                    app.store.devicePublicKeyB64(),
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE,
                    Build.MODEL,
                )
            } catch (e: Throwable) {
                ActivationResult.Unreachable(e.javaClass.simpleName)
            }
            // Saving happens here, before the post back to app.main, so the store already holds
            // the provisioning when afterActivation reads it and HomeActivity starts.
            if (result is ActivationResult.Ok) app.store.save(result.provisioning)
            app.main.post { done(result) }
        }
    }

    private fun done(result: ActivationResult) {
        // The button is re-enabled even on success, just before this activity finishes.
        go.isEnabled = true
        when (result) {
            is ActivationResult.Ok -> {
                // afterActivation loads the provisioning saved above and sets a check-in plan that
                // is scheduled right away.
                app.checkIn.afterActivation()
                startActivity(Intent(this, HomeActivity::class.java))
                // Finishing removes this screen from the back stack, so Back from HomeActivity
                // does not return to it.
                finish()
            }
            is ActivationResult.Refused ->
                message.text = "That code wasn't accepted."
            is ActivationResult.Unreachable ->
                message.text = "Couldn't reach the service. Check the internet connection and try again."
        }
    }
}
