package com.pelnenix.player.android

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelnenix.player.core.GamesConfig

/** Web games in a WebView. Intent: games.url (required), games.label (title). */
class GamesActivity : Activity() {
    private var web: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A missing or blank URL closes the activity before any view is built. The return stops
        // onCreate there.
        val url = intent.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() } ?: run { finish(); return }
        val label = intent.getStringExtra(EXTRA_LABEL)?.takeIf { it.isNotBlank() } ?: GamesConfig.DEFAULT_LABEL
        title = label

        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Game audio and video may start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webViewClient = WebViewClient()
            isFocusable = true
            isFocusableInTouchMode = true
        }
        setContentView(wv)
        web = wv
        wv.requestFocus()
        wv.loadUrl(url)
    }

    /**
     * Back first walks the page history and closes the activity only when no history remains.
     */
    override fun onBackPressed() {
        val w = web
        if (w != null && w.canGoBack()) w.goBack() else finish()
    }

    override fun onResume() { super.onResume(); web?.onResume() }
    override fun onPause() { web?.onPause(); super.onPause() }
    /**
     * The reference is cleared so later callbacks skip the destroyed WebView.
     */
    override fun onDestroy() { web?.destroy(); web = null; super.onDestroy() }

    companion object {
        const val EXTRA_URL = "games.url"
        const val EXTRA_LABEL = "games.label"
    }
}
