/*
 * Exposes onMessage to page JavaScript, forwarding each JSON string to callback.
 */
package com.ixrevan.app.main

import android.webkit.JavascriptInterface

internal class GameBridge(private val callback: (String) -> Unit) {
    @JavascriptInterface
    fun onMessage(json: String) { callback(json) }
}
