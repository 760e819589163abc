package com.ixrevan.app.main

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.textSecondary

/** Currencies a wallet can be funded in once international payments are on. */
val ALL_CURRENCIES = listOf("NGN", "USD", "GBP", "EUR", "GHS", "KES", "ZAR")

/** Spinner with an optional caption, in place of a list that is still loading. */
@Composable
fun LoadingView(text: String = "") {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator(color = accent)
        if (text.isNotEmpty()) Text(text, color = textSecondary, fontSize = 14.sp)
    }
}

/** The WebView a composition shows, so "Try again" can reload it. */
internal class WebViewHolder {
    var view: WebView? = null
}
