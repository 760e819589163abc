package com.ixrevan.app.push

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What a tapped push asks for: its data payload's type and match id. */
data class PushAction(val type: String, val matchId: String?)

/** Hands the data of a tapped push to MainShell, which observes [action] while composing. */
object PushBus {
    var action by mutableStateOf<PushAction?>(null)

    /** A tapped notification's intent carries the push data as extras; other intents change nothing. */
    fun fromIntent(intent: Intent?) {
        val type = intent?.getStringExtra("type") ?: return
        action = PushAction(type, intent.getStringExtra("match_id"))
    }
}
