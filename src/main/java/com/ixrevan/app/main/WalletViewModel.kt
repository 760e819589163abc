/*
 * Holds the wallet screen's state and drives three flows: showing the balance, starting a top-up,
 * and requesting a withdrawal to a verified bank account. Each action first checks its input and
 * sets a busy flag. It then launches a coroutine that calls a table, a stored procedure or an edge
 * function, and writes the outcome into Compose state that the UI observes. The balance is read at
 * creation, on each realtime change to the wallets table, and after each withdrawal attempt. A
 * withdrawal needs verifyAccount, plus chooseAccount when several banks match, to have set
 * resolved first.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixrevan.app.data.EdgeFunctions
import com.ixrevan.app.data.ResolvedAccount
import com.ixrevan.app.data.Supa
import com.ixrevan.app.data.WalletConfigRow
import com.ixrevan.app.data.WalletRow

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import kotlin.math.roundToLong

class WalletViewModel : ViewModel() {

    // ---- wallet balance ----
    var balance by mutableStateOf<Long?>(null); private set

    // ---- international payments gate (from app_config) ----
    var internationalPayments by mutableStateOf(false); private set

    // ---- fund wallet ----
    var fundAmount by mutableStateOf("")
    /**
     * Editable by the UI, but loadConfig forces it back to NGN whenever international payments are
     * off, so another currency can't stay selected.
     */
    var fundCurrency by mutableStateOf("NGN")
    /**
     * True while initialize-topup is in flight; it is reset in finally, so it clears on success,
     * error or cancellation.
     */
    var funding by mutableStateOf(false); private set
    var fundMessage by mutableStateOf<String?>(null); private set
    /**
     * A checkout link waiting for the UI to open; it stays set until consumeUrl clears it.
     */
    var pendingUrl by mutableStateOf<String?>(null); private set

    // ---- withdraw: bank account ----
    var accountNumber by mutableStateOf("")
    var resolving by mutableStateOf(false); private set
    var resolveError by mutableStateOf<String?>(null); private set
    /**
     * The account a withdrawal pays into; null until a lookup gives a single match or the user
     * picks from accountChoices, and withdraw refuses to run while it is null.
     */
    var resolved by mutableStateOf<ResolvedAccount?>(null); private set
    /**
     * Non-empty only when the lookup returned two or more usable bank matches for the number.
     */
    var accountChoices by mutableStateOf<List<ResolvedAccount>>(emptyList()); private set

    // ---- withdraw: request ----
    var withdrawCoins by mutableStateOf("")
    var withdrawing by mutableStateOf(false); private set
    var withdrawMessage by mutableStateOf<String?>(null); private set

    /**
     * Kept so onCleared can unsubscribe and remove the channel.
     */
    private var channel: RealtimeChannel? = null
    /**
     * Read fresh on each access and falls back to an empty string when nobody is signed in.
     */
    private val me: String get() = Supa.client.auth.currentUserOrNull()?.id ?: ""

    /** Currency choices are NGN-only until international payments are switched on. */
    val currencies: List<String> get() = if (internationalPayments) ALL_CURRENCIES else listOf("NGN")

    /**
     * The balance read and config read run concurrently in viewModelScope, and the realtime
     * channel is set up at once; none of the three waits for the others.
     */
    init {
        refreshBalance()
        viewModelScope.launch { loadConfig() }
        startRealtime()
    }

    fun refreshBalance() {
        // Each call launches its own query, so overlapping calls can finish in any order and the
        // last one to finish sets the balance.
        viewModelScope.launch {
            try {
                val row = Supa.client.from("wallets")
                    .select(Columns.list("balance_coins")) {
                        // Only the signed-in user's wallet row is requested, and the first row
                        // returned is used.
                        filter { eq("user_id", me) }
                    }
                    .decodeList<WalletRow>()
                    .firstOrNull()
                // A missing row leaves the previous balance in place, which is null before the
                // first success, rather than showing zero.
                if (row != null) balance = row.balanceCoins
            } catch (e: Exception) {
                // Cancellation is rethrown so viewModelScope can stop the coroutine; any other
                // failure is dropped and the old balance stays.
                if (e is CancellationException) throw e
            }
        }
    }

    /** Reads app_config for payment flags; returns the row so callers (withdraw) can reuse it. */
    private suspend fun loadConfig(): WalletConfigRow? = try {
        val row = Supa.client.from("app_config")
            .select(Columns.ALL)
            .decodeList<WalletConfigRow>()
            .firstOrNull()
        if (row != null) {
            // A null flag counts as off.
            internationalPayments = row.internationalPayments == true
            if (!internationalPayments) fundCurrency = "NGN"
        }
        row
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // A failed read returns null, and withdraw treats that as auto-send being off.
        null
    }

    /** Refreshes the balance whenever the wallets table changes. */
    private fun startRealtime() {
        // The nanoTime suffix gives each ViewModel instance its own channel name.
        val c = Supa.client.realtime.channel("wallet-${System.nanoTime()}")
        // The filter is by table only, so a change to any row in public.wallets triggers a
        // refetch; refreshBalance then reads just this user's row.
        val flow = c.postgresChangeFlow<PostgresAction>(schema = "public") { table = "wallets" }
        flow.onEach { refreshBalance() }.launchIn(viewModelScope)
        // A failed subscribe is ignored; the balance then changes only through explicit
        // refreshBalance calls.
        viewModelScope.launch { try { c.subscribe() } catch (e: Exception) { /* non-fatal */ } }
        channel = c
    }

    /* ---------- fund wallet ---------- */

    fun consumeUrl() { pendingUrl = null }

    fun fund() {
        // Blank or non-numeric input gives null, and zero or negative amounts are rejected before
        // any network call.
        val amount = fundAmount.trim().toDoubleOrNull()
        if (amount == null || amount <= 0) { fundMessage = "Enter a valid amount."; return }
        funding = true; fundMessage = null
        viewModelScope.launch {
            try {
                val body = buildJsonObject {
                    // Whole amounts are sent as integers and fractional ones as decimals: "500"
                    // parses to 500.0 and goes out as 500, while "12.5" goes out as 12.5.
                    put("amount", if (amount % 1.0 == 0.0) amount.toLong() else amount)
                    put("currency", fundCurrency)
                }
                val resp = EdgeFunctions.invoke("initialize-topup", body)
                val err = resp.str("error")
                // The primitive's content is compared as text, so both a JSON boolean true and the
                // string "true" count as a stub reply.
                val stub = resp["stub"]?.jsonPrimitive?.contentOrNull == "true"
                val url = resp.str("authorization_url")
                // An error text takes precedence over a stub reply, and a stub reply over a
                // checkout link; a reply with none of them is reported as a failure.
                when {
                    err != null -> fundMessage = err
                    stub -> fundMessage = resp.str("message") ?: "Funding isn't switched on yet."
                    url != null -> pendingUrl = url
                    else -> fundMessage = "Could not start payment."
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fundMessage = e.message ?: "Could not start payment."
            } finally { funding = false }
        }
    }

    /** Invoked by the UI when the payment page couldn't be opened in a browser. */
    fun urlOpenFailed() {
        fundMessage = "Couldn't open the payment page. Check that you have a browser installed."
    }

    /* ---------- withdraw: resolve account name ---------- */

    fun verifyAccount() {
        // Only length is checked, after trimming: nine characters are rejected, while eleven
        // characters or non-digits are passed to the edge function.
        if (accountNumber.trim().length < 10) {
            resolveError = "Enter a valid 10-digit account number."
            return
        }
        // Old results are cleared first, so a failed or pending lookup never leaves a previous
        // account selected.
        resolving = true; resolveError = null; resolved = null; accountChoices = emptyList()
        viewModelScope.launch {
            try {
                val body = buildJsonObject { put("account_number", accountNumber.trim()) }
                val resp = EdgeFunctions.invoke("resolve-bank-account", body)
                val err = resp.str("error")
                val stub = resp["stub"]?.jsonPrimitive?.contentOrNull == "true"
                val name = resp.str("account_name")
                val bankCode = resp.str("bank_code")
                val bankName = resp.str("bank_name")
                when {
                    err != null -> resolveError = err
                    stub -> resolveError = resp.str("message") ?: "Bank verification isn't switched on yet."
                    // Success needs all three top-level fields; if any one is missing, the generic
                    // failure branch runs.
                    name != null && bankCode != null && bankName != null -> {
                        resolved = ResolvedAccount(name, bankCode, bankName)
                        // Entries that are not objects, or that lack any of the three fields, are
                        // skipped.
                        val matches = (resp["matches"] as? JsonArray).orEmpty().mapNotNull { el ->
                            val obj = el as? JsonObject ?: return@mapNotNull null
                            val n = obj.str("account_name"); val bc = obj.str("bank_code"); val bn = obj.str("bank_name")
                            if (n != null && bc != null && bn != null) ResolvedAccount(n, bc, bn) else null
                        }
                        // Several banks matched the number — the user must pick theirs.
                        if (matches.size > 1) {
                            // With two or more usable matches the top-level result is dropped, so
                            // withdraw stays blocked until chooseAccount runs; with zero or one
                            // match that result is kept.
                            accountChoices = matches
                            resolved = null
                        }
                    }
                    else -> resolveError = "Could not verify that account."
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                resolveError = e.message ?: "Could not verify that account."
            } finally { resolving = false }
        }
    }

    /** Dismisses the bank picker without choosing. */
    fun clearChoices() {
        // resolved is already null after a multi-match, so dismissing leaves withdraw blocked
        // until the account is verified again.
        accountChoices = emptyList()
    }

    /** Picks the correct bank from the list returned when several matched the account number. */
    fun chooseAccount(account: ResolvedAccount) {
        resolved = account
        accountChoices = emptyList()
    }

    /** Clears the verified account so the number can be re-entered. */
    fun resetAccount() {
        resolved = null; accountChoices = emptyList(); accountNumber = ""
        // needsFunding is cleared too, so a top-up prompt from a failed withdrawal does not
        // outlive the account it was for.
        resolveError = null; withdrawMessage = null; needsFunding = false
    }

    /* ---------- withdraw: request ---------- */

    /** True when the last withdrawal attempt failed because the balance can't cover it, so the UI
     *  can offer the fund-wallet flow instead of just a raw error. */
    var needsFunding by mutableStateOf(false); private set

    fun withdraw() {
        val coins = withdrawCoins.trim().toDoubleOrNull()
        if (coins == null || coins <= 0) { withdrawMessage = "Enter a valid coin amount."; needsFunding = false; return }
        val acct = resolved
        if (acct == null) { withdrawMessage = "Verify your bank account first."; return }
        withdrawing = true; withdrawMessage = null; needsFunding = false
        // The balance is refetched in finally whatever the outcome, because a recorded withdrawal
        // may have changed it.
        viewModelScope.launch {
            try {
                val id: String = Supa.client.postgrest.rpc("request_withdrawal", buildJsonObject {
                    // The coin count is rounded to a whole number: "12.6" becomes 13 and "12.4"
                    // becomes 12.
                    put("p_coins", coins.roundToLong())
                    put("p_bank_code", acct.bankCode)
                    put("p_bank_name", acct.bankName)
                    put("p_account_number", accountNumber.trim())
                    put("p_account_name", acct.accountName)
                }).decodeAs()
                // Auto-send when the config flag is on.
                val cfg = loadConfig()
                // Config is reloaded so the current autoWithdrawals flag is used; a failed read, a
                // flag that is off, or an empty id leaves the request waiting for approval.
                if (cfg?.autoWithdrawals == true && id.isNotEmpty()) {
                    val resp = EdgeFunctions.invoke("process-withdrawal", buildJsonObject { put("withdrawal_id", id) })
                    // An error from process-withdrawal replaces the success text, but the RPC has
                    // already recorded the request.
                    withdrawMessage = resp.str("error") ?: "Your withdrawal is on its way to your bank account."
                } else {
                    withdrawMessage = "Withdrawal requested — it'll be sent to your bank account once approved."
                }
                // The coin input is cleared only when the request succeeds.
                withdrawCoins = ""
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val raw = e.message ?: ""
                if (raw.contains("INSUFFICIENT_BALANCE")) {
                    // Keep the detail the RPC computed and offer to top up instead of a dead end.
                    val detail = raw.substringAfter("INSUFFICIENT_BALANCE:").lineSequence().first().trim()
                    withdrawMessage = detail.ifEmpty { "Your balance is too low for that amount." }
                    needsFunding = true
                } else {
                    // Other errors show only their first line, cut to 160 characters, with a
                    // fallback when that line is empty or the exception has no message.
                    withdrawMessage = raw.lineSequence().firstOrNull()?.take(160)
                        ?.ifEmpty { "Couldn't request the withdrawal. Try again." }
                        ?: "Couldn't request the withdrawal. Try again."
                }
            } finally { withdrawing = false; refreshBalance() }
        }
    }

    /** Pull a string field off a JsonObject, null when absent. */
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * viewModelScope is cancelled by the time onCleared runs, so unsubscribing and removing the
     * channel happen in a new IO scope, and failures there are ignored.
     */
    override fun onCleared() {
        val c = channel ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try { c.unsubscribe(); Supa.client.realtime.removeChannel(c) } catch (_: Exception) {}
        }
    }
}
