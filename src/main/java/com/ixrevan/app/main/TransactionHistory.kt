/*
 * Shows the signed-in user's wallet ledger as a scrolling list. The screen gets a view model keyed
 * by user id and asks it to load. It then renders the model's observable loading, error and list
 * state. The view model queries the "ledger" table for that user and publishes the rows or a
 * generic error message. Each row maps the type to a label and signs and colours the amount.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixrevan.app.data.LedgerRow
import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.AppCard
import com.ixrevan.app.ui.EmptyState
import com.ixrevan.app.ui.ScreenTopBar
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.formatCoins
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary
import com.ixrevan.app.ui.timeAgoText
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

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
    // The key includes the user id, so a different signed-in user gets a separate view model
    // instead of seeing the previous user's list.
    val model: TransactionHistoryViewModel = viewModel(key = "tx-$userId")
    // Runs on first composition and again whenever userId changes.
    LaunchedEffect(userId) { model.load() }

    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Transaction History", onBack)
        // Branches are checked in order, so a failed load shows the error rather than the
        // empty-list message.
        when {
            model.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
            model.error != null -> EmptyState("Couldn't load", model.error.orEmpty())
            model.txs.isEmpty() -> EmptyState("No transactions yet", "Fund your wallet to get started.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps row identity stable across reloads, and Compose requires
                // these keys to be unique within the list.
                items(model.txs, key = { it.id }) { tx -> TransactionRow(tx) }
            }
        }
    }
}

/** The signed-in user's wallet ledger, newest first. */
class TransactionHistoryViewModel : ViewModel() {
    var txs by mutableStateOf<List<LedgerRow>>(emptyList()); private set
    /**
     * Starts true so the spinner shows before the first load finishes. It is never set back to
     * true, so a later reload keeps the current list on screen.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set

    fun load() {
        // The user id is read when load is called, not when the model is created.
        val uid = Supa.client.auth.currentUserOrNull()?.id.orEmpty()
        viewModelScope.launch {
            try {
                txs = Supa.client.from("ledger").select {
                    filter { eq("user_id", uid) }
                    order("created_at", Order.DESCENDING)
                }.decodeList<LedgerRow>()
                // Clears an error left by an earlier failed load. On failure txs keeps its
                // previous value.
                error = null
            } catch (e: CancellationException) {
                // Rethrows so that cancellation of viewModelScope is not reported as a connection
                // error.
                throw e
            } catch (_: Exception) {
                error = "Check your connection and try again."
            } finally {
                // Runs after success, failure and cancellation alike, so the spinner always gives
                // way to a result.
                loading = false
            }
        }
    }
}

/** One ledger line: its label, when, and the amount in green (credit) or red (debit). */
@Composable
private fun TransactionRow(tx: LedgerRow) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Types missing from TYPE_LABELS are shown as their raw string.
                Text(TYPE_LABELS[tx.type] ?: tx.type, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(timeAgoText(tx.createdAt), color = textSecondary, fontSize = 12.sp)
            }
            // Zero counts as a credit. For example, -250 shows as "−" plus formatCoins(250) in
            // red, while 0 shows as "+" in green.
            val credit = tx.amountCoins >= 0
            Text(
                (if (credit) "+" else "−") + formatCoins(kotlin.math.abs(tx.amountCoins)),
                color = if (credit) CreditGreen else DebitRed, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
