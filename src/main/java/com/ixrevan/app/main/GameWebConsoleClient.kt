package com.ixrevan.app.main

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

// pass the game page's errors, warnings and probe lines on to the log callback
internal class GameWebConsoleClient : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        val level = m.messageLevel()
        val text = m.message()
        if (level != ConsoleMessage.MessageLevel.ERROR &&
            level != ConsoleMessage.MessageLevel.WARNING &&
            !text.startsWith("[probe")
        ) {
            // Returning true marks the message handled, so everything except errors, warnings and
            // lines starting "[probe" is dropped.
            return true
        }
        // Only the file name of the source is kept, capped at 30 characters.
        val src = m.sourceId().substringAfterLast('/').take(30)
        GameWebViewCache.onLog("[${level.name.take(3)}] ${text.take(300)} ($src:${m.lineNumber()})")
        return true
    }
}
