package com.garvalin.vertical

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Modo web en la TV: YouTube o Spotify a pantalla completa. Si ya está abierto, la dirección nueva
 * se carga en la misma pantalla (singleTop en el manifiesto).
 */
class WebModeActivity : Activity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Que el video arranque solo, sin tocar la pantalla.
            settings.mediaPlaybackRequiresUserGesture = false
            webViewClient = WebViewClient()
        }
        setContentView(web)
        current = this
        load(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent) {
        intent.getStringExtra(EXTRA_URL)?.let { web.loadUrl(it) }
    }

    override fun onDestroy() {
        if (current === this) current = null
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"

        @Volatile
        private var current: WebModeActivity? = null

        /** ¿Se está mostrando el modo web? */
        fun isOpen(): Boolean = current != null

        /** Página de inicio de cada servicio. */
        fun homeOf(site: String): String =
            if (site == "spotify") "https://open.spotify.com" else "https://m.youtube.com"

        fun open(context: Context, url: String) = context.startActivity(
            Intent(context, WebModeActivity::class.java).putExtra(EXTRA_URL, url)
        )

        fun close() {
            current?.finish()
        }
    }
}
