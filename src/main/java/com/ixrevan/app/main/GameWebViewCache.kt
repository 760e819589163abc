/*
 * Keeps at most one WebView and its URL so the page can be reattached instead of reloaded.
 * register stores a view, destroying any different previous one; release detaches and pauses it
 * and records the time; reuse returns it only for the same URL within twenty minutes of release,
 * otherwise discarding it.
 */
package com.ixrevan.app.main

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView

/** Caches a single game WebView so it can be reused for the same URL. */
internal object GameWebViewCache {
    private var view: WebView? = null
    private var url: String? = null
    private var releasedAt: Long = 0L

    // Callbacks for messages and log lines coming from the cached WebView.
    var onMessage: (String) -> Unit = {}
    var onLog: (String) -> Unit = {}

    var loaded: Boolean = false

    fun isLoaded(u: String): Boolean = loaded && url == u && view != null

    fun reuse(ctx: Context, u: String): WebView? {
        val v = view ?: return null
        // releasedAt is zero while the view is in use, so a view that was never released never
        // expires; 20 * 60_000 ms is twenty minutes.
        val expired = releasedAt > 0L &&
            System.currentTimeMillis() - releasedAt > 20 * 60_000L
        if (url != u || expired) {
            discard()
            return null
        }
        (v.parent as? ViewGroup)?.removeView(v)
        (v.context as? MutableContextWrapper)?.setBaseContext(ctx)
        v.onResume()
        releasedAt = 0L
        return v
    }

    fun register(v: WebView, u: String) {
        if (view != v) view?.destroy()
        view = v
        url = u
        loaded = false
        releasedAt = 0L
    }

    fun release(v: WebView) {
        // A view other than the cached one is destroyed rather than kept.
        if (v !== view) {
            v.destroy()
            return
        }

        (v.parent as? ViewGroup)?.removeView(v)
        v.onPause()
        (v.context as? MutableContextWrapper)?.setBaseContext(
            v.context.applicationContext
        )
        releasedAt = System.currentTimeMillis()
    }

    private fun discard() {
        view?.destroy()
        view = null
        url = null
        loaded = false
    }
}
