/*
 * Covers the signed-in shell and the match room against real backend rows. Each test seeds state
 * through Backend (deposits, challenges, matches, RPCs and SQL), launches MainActivity as a
 * player, drives the Compose UI, and then checks rows through the inherited value query, whose
 * results compare as text. The match room hosts a WebView: webView() finds it in the view tree,
 * and page() calls the JavaScript interface registered on it, so a test can send the JSON messages
 * the game page would. Some tests sleep so that the app's realtime subscription exists before a
 * backend change. Reopening a room on a fresh launch depends on per-user keys in the ui_state
 * preferences.
 */
package com.ixrevan.app.main

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ixrevan.app.Backend
import com.ixrevan.app.MainActivity
import com.ixrevan.app.Player
import com.ixrevan.app.TwoPlayerTest
import com.ixrevan.app.field
import com.ixrevan.app.launchAs
import com.ixrevan.app.searchPlayers
import com.ixrevan.app.tab
import com.ixrevan.app.tap
import com.ixrevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Playing: the main shell, Live, Find Opponent, Challenges and the match room, with two players. */
class PlayTest : TwoPlayerTest() {

    /**
     * Searches the decor view depth-first because the WebView sits among Android views, not
     * Compose nodes. If there are several WebViews, the last one visited is kept.
     */
    private fun ActivityScenario<MainActivity>.webView(): WebView {
        var found: WebView? = null
        fun search(v: View) { if (v is WebView) found = v else if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i)) }
        // onActivity runs the search on the main thread. waitUntil repeats it for up to 10 seconds
        // and fails on timeout, so the !! below only runs once a view has been found.
        compose.waitUntil(10_000) { onActivity { search(it.window.decorView) }; found != null }
        return found!!
    }

    /** Posts a message to the match room as the game page does, through the WebView's AndroidBridge. */
    private fun ActivityScenario<MainActivity>.page(json: String) {
        // Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface, so the
        // bridge can be fetched by the name the page uses.
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge")
        // Reflection calls onMessage without depending on the bridge's class; the method must take
        // a single String.
        bridge.javaClass.getMethod("onMessage", String::class.java).invoke(bridge, json)
    }

    @Test
    fun shellRemembersTheTabBadgesChallengesAndKeepsThePlayerOnline() {
        Backend.deposit(b, 1000)
        // A challenge from b to a for 1,000 coins, which b's deposit covers.
        Backend.challenge(b, a)
        launchAs(a).use { app ->
            compose.waitForText("Find Opponent")
            compose.tab("Challenges")
            compose.waitForText("challenged you for 1,000 coins", substring = true)
            // recreate destroys and rebuilds the activity, so seeing the challenge again shows
            // that the Challenges tab was kept.
            app.recreate()
            compose.waitForText("challenged you for 1,000 coins", substring = true)
            // Postgres prints a true boolean as t, so this checks that the app marked a as online.
            assertEquals("t", value("select is_online from player_stats where player_id = ?::uuid", a.id))
        }
    }

    @Test
    fun anOpenMatchRoomIsRestoredAfterRecreation() {
        val m = Backend.match(a, b)
        launchAs(a).use { app ->
            compose.waitForText(b.name)
            // Opens the room from the match card listed in the shell.
            compose.tap("Enter Match")
            compose.waitForText("Stake: 2,000 coins")
            app.recreate()
            compose.waitForText("Stake: 2,000 coins")
        }
        // Once the activity has closed, the match is still in progress, so entering and restoring
        // the room did not end it.
        assertEquals("in_progress", value("select status from matches where id = ?::uuid", m))
    }

    @Test
    fun anAcceptedChallengeTakesTheChallengerIntoTheMatchRoom() {
        // Both players need coins for the challenge; the room that opens after acceptance shows a
        // 2,000-coin stake.
        Backend.deposit(a, 1000); Backend.deposit(b, 1000)
        val c = Backend.challenge(a, b)
        launchAs(a).use {
            compose.waitForText("Find Opponent")
            Thread.sleep(2500) // the shell's realtime channel joins
            // b accepts outside the UI, so only the shell's realtime update can move a into the
            // room.
            Backend.rpc(b, "accept_challenge", "challenge_id" to c)
            compose.waitForText("Stake: 2,000 coins")
            compose.waitForText(b.name)
        }
    }

    @Test
    fun anotherPairsAcceptedChallengeLeavesAThirdPlayerWhereTheyAre() {
        val c = Backend.newPlayer("c")
        launchAs(c).use {
            compose.waitForText("Find Opponent")
            Thread.sleep(2500) // the shell's realtime channel joins
            Backend.match(a, b)
            // Seeing a's name shows that the shell has received the new match.
            compose.waitForText(a.name) // Live has taken the new match's change
            // The extra second gives any wrongly triggered navigation time to appear before the
            // check that no match room is showing.
            Thread.sleep(1000)
            compose.onAllNodesWithText("Stake:", substring = true).assertCountEquals(0)
        }
    }

    @Test
    fun liveShowsMatchesAndOnlyPlayersMayEnter() {
        Backend.match(a, b)
        val c = Backend.newPlayer("c")
        launchAs(c).use {
            // c plays in neither match, so the card offers View Match instead of Enter Match.
            compose.waitForText(a.name)
            compose.onNodeWithText(b.name).assertExists()
            compose.waitForText("View Match")
            compose.waitForText("on now", substring = true)
            // Tapping a player's name opens that player's profile, which shows the recent matches
            // heading, not the room.
            compose.onNodeWithText(a.name).performClick()
            compose.waitForText("RECENT MATCHES")
        }
    }

    @Test
    fun findOpponentSearchesAndSortsTopRatedByAverage() {
        // a's name without its first character is a fragment that the two new names also contain,
        // so the search finds three players: a, many and best.
        val tag = a.name.drop(1)
        val many = Backend.newPlayer("x$tag")
        val best = Backend.newPlayer("y$tag")
        // Each star value gets its own completed match between a and p, because a rating is tied
        // to a match id and rated by a.
        fun rate(p: Player, vararg stars: Int) = stars.forEach { s ->
            Backend.sql(
                "with m as (insert into matches (player_a, player_b, stake_coins, status) values (?::uuid, ?::uuid, 1000, 'completed') returning id) " +
                    "insert into ratings (match_id, rater_id, rated_player, stars) select id, ?::uuid, ?::uuid, ? from m",
                a.id, p.id, a.id, p.id, s,
            )
        }
        // many averages 3.0 over three ratings and best 5.0 over one.
        rate(many, 3, 3, 3); rate(best, 5)
        launchAs(b).use {
            compose.searchPlayers(tag)
            compose.waitForText("Ready to Play")
            compose.waitForText("All players — 3")
            compose.tap("Top Rated")
            compose.waitForText("Top rated — 3")
            val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
            // best must sit higher on the screen than many, so sorting goes by average rather than
            // by number of ratings.
            assertTrue(top(best.name) < top(many.name))
            compose.tap("New Players")
            compose.waitForText("New players — 1")
        }
    }

    @Test
    fun challengeSheetChecksTheMinimumAndTheBalanceThenSends() {
        Backend.deposit(a, 5000)
        launchAs(a).use {
            compose.searchPlayers(b.name)
            compose.tap("Challenge")
            compose.waitForText("Challenge ${b.name}")
            compose.waitForText("Minimum stake: 1,000 coins")
            // field(1) is the stake input; 500 falls below the 1,000 minimum.
            compose.field(1).performTextReplacement("500")
            compose.tap("Send Challenge")
            compose.waitForText("Minimum stake is 1,000 coins.")
            compose.field(1).performTextReplacement("9000")
            compose.tap("Send Challenge")
            // 9000 against a balance of 5000 leaves the shortfall shown, 9000 − 5000 = 4000.
            compose.waitForText("You need 4000 more coins. Your balance is 5000 coins.")
            compose.field(1).performTextReplacement("2000")
            compose.tap("Send Challenge")
            compose.waitForText("Challenge sent to ${b.name} for 2,000 coins.")
            compose.waitForText("Challenged")
        }
        // The 2000 stake is taken from the wallet when the challenge is sent: 5000 − 2000 = 3000.
        assertEquals("3000", value("select balance_coins from wallets where user_id = ?::uuid", a.id))
    }

    @Test
    fun incomingChallengesAreDeclinedOrAcceptedIntoTheMatchRoom() {
        Backend.deposit(b, 2000)
        Backend.challenge(b, a)
        launchAs(a).use {
            compose.tab("Challenges")
            compose.tap("Accept")
            // a starts with 0 coins, so accepting a 1,000 challenge reports a shortfall of 1000.
            compose.waitForText("You need 1000 more coins. Your balance is 0 coins.")
            compose.tap("Decline")
            compose.waitForText("Challenge declined.")
            compose.waitForText("No challenges for you")
            // After funding a, b challenges again, and this time the acceptance goes through.
            Backend.deposit(a, 1000)
            Backend.challenge(b, a)
            compose.tap("Accept")
            compose.waitForText("Stake: 2,000 coins")
        }
        // b deposited 2000 and each challenge locks 1000, so the final 1000 shows the declined
        // challenge was refunded; without the refund it would be 0.
        assertEquals("1000", value("select balance_coins from wallets where user_id = ?::uuid", b.id))
    }

    @Test
    fun sentChallengesShowWaitingAndEnterMatchOnceAccepted() {
        Backend.deposit(a, 2000)
        Backend.challenge(a, b)
        // The match already exists, so the sent challenge offers Enter Match while still showing
        // that it waits for a reply.
        Backend.match(a, b)
        launchAs(a).use {
            compose.tab("Challenges")
            compose.waitForText("Waiting for a reply")
            compose.tap("Enter Match")
            compose.waitForText("Stake: 2,000 coins")
        }
    }

    @Test
    fun theGamePageReportsScoresAndTheResultToTheBackend() {
        val m = Backend.match(a, b)
        launchAs(a).use { app ->
            compose.tab("Live")
            compose.tap("Enter Match")
            compose.waitForText("Stake: 2,000 coins")
            val url = shadowOf(app.webView()).lastLoadedUrl
            // The loaded game URL carries the match id and a's user id, and it ends with an empty
            // first parameter.
            assertTrue(url, url.contains("tableId=$m") && url.contains("userId=${a.id}") && url.endsWith("&first="))
            // seen_a is set once the room has been opened by a.
            compose.waitUntil(10_000) { value("select seen_a is not null from matches where id = ?::uuid", m) == "t" }
            compose.tap("Rules")
            compose.waitForText("How to play")
            compose.tap("Close")
            compose.tap("Log")
            compose.waitForText("Game log")
            compose.tap("Close")
            // p2 is sent as 1.9 and stored as 1, so the score 3-1 shows the fraction is dropped
            // rather than rounded up.
            app.page("""{"type":"sniper-score-update","p1":3,"p2":1.9}""")
            compose.waitUntil(10_000) { value("select score_a || '-' || score_b from matches where id = ?::uuid", m) == "3-1" }
            app.page("""{"type":"sniper-match-complete","amIWinner":true}""")
            // A winner report from one side leaves the match waiting for the other side.
            compose.waitForText("Waiting on your opponent to confirm the result.")
        }
        // b's matching report completes the match with a as the winner.
        Backend.rpc(b, "report_match_result", "p_match_id" to m, "p_winner" to a.id)
        assertEquals("completed ${a.id}", value("select status || ' ' || winner_id from matches where id = ?::uuid", m))
    }

    @Test
    fun concedingAsksFirstThenForfeits() {
        val m = Backend.match(a, b)
        launchAs(a).use { app ->
            compose.tap("Enter Match")
            compose.waitForText("Stake: 2,000 coins")
            // A forfeit request from the page opens a confirmation dialog instead of forfeiting
            // straight away.
            app.page("""{"type":"forfeit-request"}""")
            compose.waitForText("Forfeit this match?")
            compose.tap("Forfeit")
            compose.waitForText("Match forfeited.")
        }
        // The forfeit makes b the winner and records a as the player who forfeited.
        assertEquals("completed ${b.id} ${a.id}", value("select status || ' ' || winner_id || ' ' || forfeited_by from matches where id = ?::uuid", m))
    }

    @Test
    fun aFinishedMatchShowsTheWinnerTakesARatingAndARematch() {
        val m = Backend.match(a, b)
        Backend.deposit(a, 1000)
        launchAs(a).use {
            compose.tap("Enter Match")
            compose.waitForText("Stake: 2,000 coins")
            // b forfeits outside the UI while a is in the room, and the room updates to the
            // result.
            Backend.rpc(b, "forfeit_match", "p_match_id" to m)
            compose.waitForText("You Won")
            compose.waitForText("${b.name} forfeited the match")
            compose.tap("Submit rating")
            compose.waitForText("You rated this match.")
            compose.tap("Request rematch")
            compose.waitForText("Rematch request sent.")
        }
        // The rating was submitted without choosing stars, so 5 is the value that was preselected.
        assertEquals("5", value("select stars from ratings where match_id = ?::uuid", m))
        // The rematch shows up as the newest pending challenge from a to b.
        assertEquals("pending", value("select status from challenges where challenger_id = ?::uuid and opponent_id = ?::uuid order by created_at desc limit 1", a.id, b.id))
    }

    @Test
    fun anUnknownMatchCannotBeOpened() {
        Backend.signIn(a)
        // Stores an open-room entry for a, keyed by user id with a timestamp, pointing at a random
        // UUID that matches no match row.
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("ui_state", 0).edit()
            .putString("match_${a.id}", java.util.UUID.randomUUID().toString())
            .putLong("match_at_${a.id}", System.currentTimeMillis()).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Couldn't open this match")
            compose.tap("Back")
            compose.waitForText("Find Opponent")
            // Back must clear the error view, not just cover it.
            compose.onNodeWithText("Couldn't open this match").assertDoesNotExist()
        }
    }

    @Test
    fun differentReportsDisputeTheMatch() {
        val m = Backend.match(a, b)
        // rpc returns the raw JSON result, so string results come back with their quotes.
        assertEquals("\"waiting\"", Backend.rpc(a, "report_match_result", "p_match_id" to m, "p_winner" to a.id))
        // b reports a different winner from a, which turns the match into a dispute.
        assertEquals("\"disputed\"", Backend.rpc(b, "report_match_result", "p_match_id" to m, "p_winner" to b.id))
        launchAs(a).use {
            compose.tab("Live")
            // A disputed match between a and b is not listed under Live.
            compose.onNodeWithText(b.name).assertDoesNotExist()
        }
    }

    @Test
    fun aSpectatorSeesBothPlayersButNoRatingOrRematch() {
        val m = Backend.match(a, b)
        Backend.rpc(b, "forfeit_match", "p_match_id" to m)
        val c = Backend.newPlayer("c")
        Backend.signIn(c)
        // Stores the finished match as c's open room, so the launch below opens it with c as a
        // spectator.
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("ui_state", 0).edit()
            .putString("match_${c.id}", m).putLong("match_at_${c.id}", System.currentTimeMillis()).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // b forfeited, so a is shown as the winner.
            compose.waitForText("Winner: ${a.name}")
            compose.onNodeWithText(a.name).assertExists()
            compose.onNodeWithText(b.name).assertExists()
            compose.onNodeWithText("You Won").assertDoesNotExist()
            compose.onNodeWithText("Submit rating").assertDoesNotExist()
            compose.onNodeWithText("Request rematch").assertDoesNotExist()
        }
    }
}
