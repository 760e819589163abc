package com.ixrevan.app.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.EmptyState
import com.ixrevan.app.ui.ScreenTopBar
import com.ixrevan.app.ui.accent
import io.github.jan.supabase.auth.auth

private val CreditGreen = Color(0xFF22C55E)
private val DebitRed = Color(0xFFEF4444)

// Display labels for ledger transaction types
private val TYPE_LABELS = mapOf(
    "deposit" to "Wallet funded",
    "stake_lock" to "Stake locked",
    "stake_release" to "Stake released",
    "payout" to "Match payout",
    "refund" to "Refund",
    "withdraw" to "Withdrawal",
)

@Composable
fun TransactionHistoryScreen(onBack: () -> Unit) {
    val userId = Supa.client.auth.currentUserOrNull()?.id.orEmpty()
    // Keying the ViewModel by user id gives each signed-in account its own instance, so another
    // user never sees the previous account's cached transactions.
    val model: TransactionHistoryViewModel = viewModel(key = "tx-$userId")
    // Reloads only when the user id changes, not on every recomposition.
    LaunchedEffect(userId) { model.load() }

    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Transaction History", onBack)
        // Loading is checked first, so the spinner shows even while an error is set.
        when {
            model.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
            model.error != null -> EmptyState("Couldn't load", model.error.orEmpty())
            model.txs.isEmpty() -> EmptyState("No transactions yet", "Fund your wallet to get started.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Ids must be unique, since duplicate keys make LazyColumn throw. Stable keys also
                // keep rows matched across reloads.
                items(model.txs, key = { it.id }) { tx -> TransactionRow(tx) }
            }
        }
    }
}
