/*
 * Covers profiles, match history and the wallet against real backend rows, with a and b inherited
 * from TwoPlayerTest. Tests seed matches, ratings, deposits and config flags through Backend,
 * drive the Compose UI, and then check wallet, withdrawal or profile rows through the inherited
 * value query. finishedMatch builds a completed, rated match that several tests share, and
 * openWallet is the common path into the wallet screen. Flags and table renames changed for one
 * test are undone in finally blocks.
 */
package com.ixrevan.app.main

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.ixrevan.app.Backend
import com.ixrevan.app.Player
import com.ixrevan.app.TwoPlayerTest
import com.ixrevan.app.field
import com.ixrevan.app.launchAs
import com.ixrevan.app.searchPlayers
import com.ixrevan.app.tab
import com.ixrevan.app.tap
import com.ixrevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profiles, match history, the wallet and its ledger. */
class ProfileWalletTest : TwoPlayerTest() {

    /** A beats B by forfeit, and each rates the other. */
    private fun finishedMatch(): String {
        val m = Backend.match(a, b)
        Backend.rpc(b, "forfeit_match", "p_match_id" to m)
        // a gives b 4 stars with "steady cue", and b gives a 5 stars with "too good"; the profile
        // checks below read back these values.
        Backend.rpc(a, "submit_rating", "p_match_id" to m, "p_stars" to 4, "p_comment" to "steady cue")
        Backend.rpc(b, "submit_rating", "p_match_id" to m, "p_stars" to 5, "p_comment" to "too good")
        return m
    }

    private fun openWallet() {
        compose.tab("Profile")
        compose.tap("Wallet")
        // The FUND WALLET heading marks the wallet screen as loaded.
        compose.waitForText("FUND WALLET")
    }

    @Test
    fun aPlayersProfileShowsRecordMatchesAndReviews() {
        finishedMatch()
        launchAs(a).use {
            compose.searchPlayers(b.name)
            compose.waitForText("★ 4.0 (1 reviews)")
            compose.tap(b.name)
            compose.waitForText("Nigeria")
            compose.waitForText("\"steady cue\"")
            compose.waitForText("RECENT MATCHES")
            compose.tap("Reviews")
            compose.onNodeWithText("RECENT MATCHES").assertDoesNotExist()
            // Tapping the reviewer's name on b's profile opens a's profile, which shows b's review
            // of a.
            compose.tap(a.name)
            compose.waitForText("\"too good\"")
        }
    }

    @Test
    fun aMissingPlayerIsNotFound() {
        val gone = Backend.newPlayer("g")
        launchAs(a).use {
            compose.searchPlayers(gone.name)
            compose.waitForText(gone.name)
            // Deleting the auth user after the search list has loaded makes the profile lookup
            // come back empty.
            Backend.sql("delete from auth.users where id = ?::uuid", gone.id)
            compose.tap(gone.name)
            compose.waitForText("Player not found")
        }
    }

    @Test
    fun aFailedProfileLoadOffersTryAgain() {
        launchAs(a).use {
            compose.searchPlayers(b.name)
            compose.waitForText(b.name)
            // Renaming the ratings table makes the profile load fail. The finally block restores
            // it before Try again, so the retry succeeds and later tests still have the table.
            Backend.sql("alter table ratings rename to ratings_away")
            try {
                compose.tap(b.name)
                compose.waitForText("Couldn't load this profile. Check your connection.")
            } finally {
                Backend.sql("alter table ratings_away rename to ratings")
            }
            compose.tap("Try again")
            compose.waitForText("RECENT MATCHES")
        }
    }

    @Test
    fun ownProfileShowsTheRecordAndEditsTheUsername() {
        finishedMatch()
        launchAs(a).use {
            compose.tab("Profile")
            compose.waitForText("Match won")
            compose.waitForText("Wins 1  ·  Losses 0", substring = true)
            // After winning the forfeit, a's balance shows 1,800 coins.
            compose.waitForText("🪙 1,800 coins")
            compose.waitForText("\"too good\"", substring = true)
            compose.tap("Edit")
            compose.field(0).performTextClearance()
            compose.tap("Save")
            // An empty username is refused before any backend call.
            compose.waitForText("Username can't be empty.")
            compose.field(0).performTextInput(b.name)
            compose.tap("Save")
            compose.waitForText("That username is already taken.")
            // Appending x to a's own name gives a free name, so the save goes through.
            compose.field(0).performTextReplacement("${a.name}x")
            compose.tap("Save")
            compose.waitForText("${a.name}x")
            compose.tap("Sign out")
            compose.waitForText("Need an account? Sign up")
        }
        // The new username reached the profiles table.
        assertEquals("${a.name}x", value("select username from profiles where id = ?::uuid", a.id))
    }

    @Test
    fun matchHistoryListsMyMatchesAndOpensOne() {
        finishedMatch()
        val c = Backend.newPlayer("c")
        Backend.match(a, c)
        val d = Backend.newPlayer("d")
        val lost = Backend.match(d, a)
        // d sets a 5-2 score, and both players then agree that d won, so this match ends as a loss
        // for a.
        Backend.rpc(d, "update_match_score", "p_match_id" to lost, "p_score_a" to 5, "p_score_b" to 2)
        Backend.rpc(a, "report_match_result", "p_match_id" to lost, "p_winner" to d.id)
        Backend.rpc(d, "report_match_result", "p_match_id" to lost, "p_winner" to d.id)
        launchAs(a).use {
            compose.tab("Profile")
            compose.tap("Match history")
            compose.waitForText("vs ${b.name}")
            compose.waitForText("won")
            compose.waitForText("lost")
            // Won and lost entries must be drawn in different colors.
            assertNotEquals(textColor("won"), textColor("lost"))
            compose.waitForText("in progress")
            // The match with c is still in progress, and opening it goes to its room.
            compose.tap("vs ${c.name}", substring = true)
            compose.waitForText("Stake: 2,000 coins")
        }
    }

    /**
     * Reads the color a text node was drawn with. GetTextLayoutResult fills the list from the
     * unmerged node, which must match exactly one node, and layouts[0] throws if nothing was
     * added.
     */
    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts[0].layoutInput.style.color
    }

    @Test
    fun walletBalanceFollowsChanges() {
        Backend.deposit(a, 1000)
        launchAs(a).use {
            openWallet()
            compose.waitForText("🪙 1,000")
            Thread.sleep(2500) // the wallet's realtime channel joins
            // This deposit happens outside the UI, so the new total can only arrive through the
            // wallet's realtime channel: 1000 + 2000 = 3000.
            Backend.deposit(a, 2000)
            compose.waitForText("🪙 3,000")
        }
    }

    @Test
    fun fundingChecksTheAmountAndOpensThePaymentPage() {
        launchAs(a).use { scenario ->
            openWallet()
            compose.waitForText("Currency: NGN")
            // A lone dot in the amount input is not a valid number.
            compose.field(0).performTextInput(".")
            compose.tap("Fund wallet")
            compose.waitForText("Enter a valid amount.")
            compose.field(0).performTextReplacement("5000")
            compose.tap("Fund wallet")
            var intent: Intent? = null
            compose.waitUntil(10_000) {
                // nextStartedActivity removes and returns each queued intent, giving null when the
                // queue is empty, which ends the sequence; the first VIEW intent is kept and any
                // intents before it are dropped.
                scenario.onActivity { a -> generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { intent = it } }
                intent != null
            }
            // A valid amount opens an external payment page instead of changing the balance.
            assertTrue(intent!!.dataString!!, intent!!.dataString!!.contains("/pay/"))
        }
        // Opening the payment page does not credit the wallet, so the balance stays 0.
        assertEquals("0", value("select balance_coins from wallets where user_id = ?::uuid", a.id))
    }

    @Test
    fun internationalPaymentsOfferOtherCurrencies() {
        Backend.sql("update app_config set international_payments_enabled = true")
        try {
            launchAs(a).use {
                openWallet()
                // With the flag on, the currency choice includes USD.
                compose.waitForText("USD")
            }
        } finally {
            Backend.sql("update app_config set international_payments_enabled = false")
        }
    }

    @Test
    fun withdrawalVerifiesTheAccountPicksTheBankAndChecksTheBalance() {
        Backend.deposit(a, 1000)
        launchAs(a).use {
            openWallet()
            // field(1) is the account number input, and 123 is too short.
            compose.field(1).performTextInput("123")
            compose.tap("Verify account")
            compose.waitForText("Enter a valid 10-digit account number.")
            compose.field(1).performTextReplacement("2233445566")
            compose.tap("Verify account")
            // This account number resolves to several banks, so the user has to pick one.
            compose.waitForText("This number matches more than one bank. Tap yours:")
            compose.tap("Zenith Bank")
            compose.waitForText("Zenith Bank — 2233445566")
            // Once verified, the account shows as text, so field(1) is now the amount input; 5000
            // against 1000 leaves a shortfall of 4000.
            compose.field(1).performTextInput("5000")
            compose.tap("Request withdrawal")
            compose.waitForText("You need 4000 more coins. Your balance is 1000 coins.")
            compose.field(1).performTextReplacement("400")
            compose.tap("Request withdrawal")
            compose.waitForText("Withdrawal requested — it'll be sent to your bank account once approved.")
        }
        assertEquals("pending 057", value("select status || ' ' || bank_code from withdrawals where user_id = ?::uuid", a.id))
        // The pending withdrawal is debited at once: 1000 − 400 = 600.
        assertEquals("600", value("select balance_coins from wallets where user_id = ?::uuid", a.id))
    }

    @Test
    fun automaticWithdrawalsAreSentAtOnce() {
        Backend.deposit(a, 1000)
        Backend.sql("update app_config set auto_withdrawals_enabled = true")
        try {
            launchAs(a).use {
                openWallet()
                // This account number resolves to a single named account, so no bank choice is
                // needed.
                compose.field(1).performTextInput("0123456789")
                compose.tap("Verify account")
                compose.waitForText("ADA OKAFOR")
                compose.field(1).performTextInput("1000")
                compose.tap("Request withdrawal")
                compose.waitForText("Your withdrawal is on its way to your bank account.")
            }
        } finally {
            Backend.sql("update app_config set auto_withdrawals_enabled = false")
        }
        // With automatic withdrawals on, the row is sent rather than pending.
        assertEquals("sent", value("select status from withdrawals where user_id = ?::uuid", a.id))
    }

    @Test
    fun transactionHistoryOfANewPlayerIsEmpty() {
        // b has no deposits or matches, so the ledger is empty.
        launchAs(b).use {
            openWallet()
            compose.tap("TRANSACTION HISTORY", substring = true)
            compose.waitForText("No transactions yet")
        }
    }

    @Test
    fun transactionHistoryListsTheLedger() {
        finishedMatch()
        launchAs(a).use {
            openWallet()
            compose.tap("TRANSACTION HISTORY", substring = true)
            compose.waitForText("Match payout")
            // From finishedMatch, a's ledger shows the stake locked and the payout credited.
            compose.waitForText("+1,800")
            compose.waitForText("Stake locked")
            compose.waitForText("−1,000")
            compose.waitForText("Wallet funded")
        }
    }
}
