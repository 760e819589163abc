/*
 * Sets up the app's single activity: it draws edge to edge, creates the notification channel,
 * passes the launch intent to PushBus, then shows Gate inside the app theme. Gate watches the
 * Supabase session status and picks a spinner, the main shell or the auth flow. onNewIntent also
 * feeds PushBus, so notification taps that arrive while the activity is alive are handled too.
 */
package com.ixrevan.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixrevan.app.auth.AuthFlow
import com.ixrevan.app.auth.AuthViewModel
import com.ixrevan.app.data.Supa
import com.ixrevan.app.main.MainShell
import com.ixrevan.app.push.Notifications
import com.ixrevan.app.push.PushBus
import com.ixrevan.app.ui.PlayWinTheme
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.bg
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import androidx.compose.runtime.collectAsState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This runs on every creation of the activity, before any content is set.
        Notifications.createChannel(this)
        // Only the launch intent is handled here; later intents come through onNewIntent.
        PushBus.fromIntent(intent)
        setContent {
            PlayWinTheme { Gate() }
        }
    }

    // A tapped notification can arrive here while the activity is alive,
    // so hand the new intent to the push bus as well.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent() would keep returning the original launch intent.
        setIntent(intent)
        PushBus.fromIntent(intent)
    }
}

@Composable
private fun Gate(model: AuthViewModel = viewModel()) {
    // collectAsState recomposes Gate on each status change, so signing in or out swaps screens
    // without explicit navigation.
    val status by Supa.client.auth.sessionStatus.collectAsState()
    Box(Modifier.fillMaxSize().background(bg)) {
        when {
            // While the stored session is still loading, only a spinner shows, not the sign-in
            // flow.
            status is SessionStatus.Initializing -> {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
            }
            // An authenticated session with model.inRecovery true falls to the else branch and
            // stays in AuthFlow.
            status is SessionStatus.Authenticated && !model.inRecovery -> MainShell()
            else -> AuthFlow(model)
        }
    }
}
