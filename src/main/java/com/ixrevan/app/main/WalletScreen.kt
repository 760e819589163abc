/*
 * Draws the wallet screen as one scrolling column: a balance card, a tappable history card, a
 * funding form, a two-step withdrawal form and footer notes. All state lives in WalletViewModel.
 * The screen reads its fields and writes user input straight back into them, and every button only
 * calls a view-model method. Two effects connect it to the outside: each resume asks for a fresh
 * balance, and each new non-null pendingUrl is handed to the system as a VIEW intent and then
 * consumed. The withdrawal card switches on whether vm.resolved is null, so the view model decides
 * when the form moves from account entry to amount entry.
 */
package com.ixrevan.app.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ixrevan.app.ui.AppCard
import com.ixrevan.app.ui.LabeledField
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.ScreenTopBar
import com.ixrevan.app.ui.SelectChip
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.border
import com.ixrevan.app.ui.danger
import com.ixrevan.app.ui.formatCoins
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary

/**
 * onBack is wired to the top bar and onOpenHistory to the history card. Navigation is left
 * entirely to the caller.
 */
@Composable
fun WalletScreen(vm: WalletViewModel, onBack: () -> Unit, onOpenHistory: () -> Unit) {
    // The context is read during composition because the LaunchedEffect body below runs in a
    // coroutine, where composition locals cannot be read.
    val context = LocalContext.current

    // Refresh the balance every time the screen comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshBalance() }

    // When a payment link arrives, open it in the browser once. Keyed on the
    // URL so recompositions don't re-open it; consumed afterwards.
    val pendingUrl = vm.pendingUrl
    // The effect restarts each time pendingUrl changes. If consumeUrl changes it again, the effect
    // runs once more, and the null check on the next line ends that run without opening anything.
    LaunchedEffect(pendingUrl) {
        // This reads the live property rather than the captured key, so it acts on the value
        // current when the coroutine starts.
        val url = vm.pendingUrl ?: return@LaunchedEffect
        try {
            // Uri.parse does not validate the string. startActivity throws
            // ActivityNotFoundException when no app handles the intent, and the catch below turns
            // that into urlOpenFailed().
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // A broken link or no browser shouldn't be silent.
            vm.urlOpenFailed()
        }
        // This sits outside the try, so the URL is consumed after both a successful open and a
        // failure.
        vm.consumeUrl()
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Wallet", onBack)

        // imePadding keeps the lower form fields reachable above the soft keyboard.
        LazyColumn(
            Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ---- Balance
            item {
                AppCard {
                    Text("Balance", color = textSecondary, fontSize = 13.sp)
                    // While vm.balance is null the card shows "..." instead of a number.
                    // formatCoins is only ever called with a non-null balance.
                    Text("🪙 ${vm.balance?.let { formatCoins(it) } ?: "..."}",
                        color = accent, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }

            // ---- Transaction history
            item {
                AppCard(Modifier.clickable(onClick = onOpenHistory)) {
                    SectionHeader("Transaction history")
                    Text("View your deposits and withdrawals", color = textSecondary, fontSize = 13.sp)
                }
            }

            // ---- Payment notice
            item {
                Text("Payments open in your browser. Come back here when you're done.",
                    color = textSecondary, fontSize = 13.sp)
            }

            // ---- Fund
            item {
                AppCard {
                    SectionHeader("Fund wallet")
                    // Only digits and dots are kept, so a pasted "1,5a0.5" is stored as "150.5".
                    // The keyboard type is only a hint, so this filter is what actually limits the
                    // text.
                    LabeledField("Amount", vm.fundAmount,
                        onValueChange = { vm.fundAmount = it.filter { c -> c.isDigit() || c == '.' } },
                        keyboardType = KeyboardType.Decimal)

                    // The chip row appears only when there are at least two currencies. With one
                    // or none, the plain text shows whatever vm.fundCurrency already holds.
                    if (vm.currencies.size > 1) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.padding(top = 12.dp)) {
                            // Tapping a chip writes its code into vm.fundCurrency. The selected
                            // state is recomputed from that field, so only the chip matching it is
                            // highlighted.
                            items(vm.currencies) { code ->
                                SelectChip(code, selected = vm.fundCurrency == code,
                                    onClick = { vm.fundCurrency = code })
                            }
                        }
                    } else {
                        Text("Currency: ${vm.fundCurrency}",
                            color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                    }

                    // Any non-null fundMessage is shown in the danger colour, directly above the
                    // button.
                    vm.fundMessage?.let {
                        Text(it, color = danger, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                    }
                    // The button is disabled while vm.funding is true, so fund() cannot be
                    // triggered again until the view model clears that flag.
                    PrimaryButton(
                        if (vm.funding) "Starting..." else "Fund wallet",
                        enabled = !vm.funding, onClick = { vm.fund() },
                        modifier = Modifier.padding(top = 16.dp)
                    )
                }
            }

            // ---- Withdraw
            item {
                AppCard {
                    SectionHeader("Withdraw")
                    // Copying to a local val lets Kotlin smart-cast it in the else branch, which
                    // it cannot do for a property read.
                    val resolved = vm.resolved
                    // In step 1 the account number keeps digits only and is capped at ten, so
                    // "0123-456 78901" becomes "0123456789". Each edit also calls
                    // vm.clearChoices(), so choices from an earlier lookup are not shown against a
                    // changed number.
                    if (resolved == null) {
                        // Step 1: give the account number
                        LabeledField("Account number", vm.accountNumber,
                            onValueChange = {
                                vm.accountNumber = it.filter { c -> c.isDigit() }.take(10)
                                vm.clearChoices()
                            },
                            keyboardType = KeyboardType.Number)

                        // The resolve error appears under the field and stays for as long as the
                        // view model keeps it set.
                        vm.resolveError?.let {
                            Text(it, color = danger, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                        }

                        // More than one bank matches the number — let the player choose
                        if (vm.accountChoices.isNotEmpty()) {
                            // This prompt and the list below render only when accountChoices is
                            // non-empty. An empty list shows just the field and the verify button.
                            Text("This number matches more than one bank. Tap yours:",
                                color = textSecondary, fontSize = 13.sp,
                                modifier = Modifier.padding(top = 12.dp))
                            // Each match becomes its own bordered row. clip comes before clickable
                            // so the ripple stays inside the rounded shape, and padding comes
                            // after it so the whole padded area is tappable.
                            vm.accountChoices.forEach { acct ->
                                Column(
                                    Modifier
                                        .padding(top = 8.dp)
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .border(BorderStroke(1.dp, border), RoundedCornerShape(12.dp))
                                        .clickable { vm.chooseAccount(acct) }
                                        .padding(12.dp)
                                ) {
                                    Text(acct.bankName, color = textPrimary,
                                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    Text(acct.accountName, color = textSecondary, fontSize = 13.sp)
                                }
                            }
                        }

                        // The button is disabled while vm.resolving is true, so verifyAccount()
                        // cannot run twice at once from this screen.
                        PrimaryButton(
                            if (vm.resolving) "Verifying..." else "Verify account",
                            enabled = !vm.resolving, onClick = { vm.verifyAccount() },
                            modifier = Modifier.padding(top = 16.dp)
                        )
                    } else {
                        // Step 2: confirmed account (read-only), ask the amount
                        Text(resolved.accountName, color = textPrimary,
                            fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The number shown here is vm.accountNumber, the same field the user typed
                        // in step 1.
                        Text("${resolved.bankName} — ${vm.accountNumber}",
                            color = textSecondary, fontSize = 13.sp)
                        // The card returns to the account form only once vm.resolveded is null
                        // again, because the branch above is chosen solely on that value.
                        Text("Use a different account", color = accent, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp)
                                .clickable { vm.resetAccount() })

                        // Coin amounts keep digits only, with no decimal point, unlike the funding
                        // amount above.
                        LabeledField("Amount in coins", vm.withdrawCoins,
                            onValueChange = { vm.withdrawCoins = it.filter { c -> c.isDigit() } },
                            keyboardType = KeyboardType.Number)

                        // The same message slot serves two purposes: it uses the danger colour
                        // when vm.needsFunding is true and the accent colour otherwise.
                        vm.withdrawMessage?.let { msg ->
                            Text(msg, color = if (vm.needsFunding) danger else accent,
                                fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                        }

                        // The button is disabled while vm.withdrawing is true, which blocks repeat
                        // taps until the view model clears that flag.
                        PrimaryButton(
                            if (vm.withdrawing) "Requesting..." else "Request withdrawal",
                            enabled = !vm.withdrawing, onClick = { vm.withdraw() },
                            modifier = Modifier.padding(top = 16.dp)
                        )
                    }
                }
            }

            // ---- Info
            item {
                // Static footer text; nothing in it is read from the view model.
                Text("• D.I.Y. Snooker never holds your money — payments are handled by Paystack.\n" +
                    "• @ 20 coins = $1 (≈ ₦1,580 at the live rate). Sending money out is processed by an admin.",
                    color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/**
 * Uppercases its label, so "Fund wallet" renders as "FUND WALLET", with a shared style and bottom
 * spacing for the card titles.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(text.uppercase(), color = textSecondary, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        modifier = Modifier.padding(bottom = 12.dp))
}
