package com.ixrevan.app.main

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ixrevan.app.Backend
import com.ixrevan.app.MainActivity
import com.ixrevan.app.Player
import com.ixrevan.app.field
import com.ixrevan.app.launchAs
import com.ixrevan.app.tab
import com.ixrevan.app.tap
import com.ixrevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.sql.DriverManager

/** Playing: the main shell, Live, Find Opponent, Challenges and the match room, with two players. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var a: Player
    private lateinit var b: Player

    @Before
    fun twoPlayers() {
        Backend.signOut()
        b = Backend.newPlayer("b")
        a = Backend.newPlayer("a")
        Backend.signOut()
    }

    private fun value(sql: String, vararg params: Any?): String? =
        DriverManager.getConnection(System.getProperty("stub.db.url")).use { c ->
            c.prepareStatement(sql).use { st ->
                params.forEachIndexed { i, v -> st.setObject(i + 1, v) }
                st.executeQuery().use { if (it.next()) it.getString(1) else null }
            }
        }

    private fun ActivityScenario<MainActivity>.webView(): WebView {
        var found: WebView? = null
        fun search(v: View) { if (v is WebView) found = v else if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i)) }
        compose.waitUntil(10_000) { onActivity { search(it.window.decorView) }; found != null }
        return found!!
    }

    /** Posts a message to the match room as the game page does, through the WebView's AndroidBridge. */
    private fun ActivityScenario<MainActivity>.page(json: String) {
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("onMessage", String::class.java).invoke(bridge, json)
    }

    @Test
    fun shellRemembersTheTabBadgesChallengesAndKeepsThePlayerOnline() {
        Backend.deposit(b, 1000)
        Backend.challenge(b, a)
        launchAs(a).use { app ->
            compose.waitForText("Find Opponent")
            compose.tab("Challenges")
            compose.waitForText("challenged you for 1,000 coins", substring = true)
            app.recreate()
            compose.waitForText("challenged you for 1,000 coins", substring = true)
            assertEquals("t", value("select is_online from player_stats where player_id = ?::uuid", a.id))
        }
    }

    @Test
    fun anOpenMatchRoomIsRestoredAfterRecreation() {
        val m = Backend.match(a, b)
        launchAs(a).use { app ->
            compose.waitForText(b.name)
            compose.tap("Enter Match")
            compose.waitForText("Stake: 2,000 coins")
            app.recreate()
            compose.waitForText("Stake: 2,000 coins")
        }
        assertEquals("in_progress", value("select status from matches where id = ?::uuid", m))
    }

    @Test
    fun anAcceptedChallengeTakesTheChallengerIntoTheMatchRoom() {
        Backend.deposit(a, 1000); Backend.deposit(b, 1000)
        val c = Backend.challenge(a, b)
        launchAs(a).use {
            compose.waitForText("Find Opponent")
            Thread.sleep(1500) // the shell's realtime channel joins
            Backend.rpc(b, "accept_challenge", "challenge_id" to c)
            compose.waitForText("Stake: 2,000 coins")
            compose.waitForText(b.name)
        }
    }

    @Test
    fun liveShowsMatchesAndOnlyPlayersMayEnter() {
        Backend.match(a, b)
        val c = Backend.newPlayer("c").also { Backend.signOut() }
        launchAs(c).use {
            compose.waitForText(a.name)
            compose.onNodeWithText(b.name).assertExists()
            compose.waitForText("View Match")
            compose.waitForText("on now", substring = true)
            compose.onNodeWithText(a.name).performClick()
            compose.waitForText("RECENT MATCHES")
        }
    }

    @Test
    fun findOpponentSearchesAndSortsTopRatedByAverage() {
        val tag = a.name.drop(1)
        val many = Backend.newPlayer("x$tag").also { Backend.signOut() }
        val best = Backend.newPlayer("y$tag").also { Backend.signOut() }
        fun rate(p: Player, vararg stars: Int) = stars.forEach { s ->
            Backend.sql(
                "with m as (insert into matches (player_a, player_b, stake_coins, status) values (?::uuid, ?::uuid, 1000, 'completed') returning id) " +
                    "insert into ratings (match_id, rater_id, rated_player, stars) select id, ?::uuid, ?::uuid, ? from m",
                a.id, p.id, a.id, p.id, s,
            )
        }
        rate(many, 3, 3, 3); rate(best, 5)
        launchAs(b).use {
            compose.tab("Find Opponent")
            compose.waitForText("Ready to Play")
            compose.waitForText("Search players by name")
            compose.field(0).performTextInput(tag)
            compose.waitForText("All players — 3")
            compose.tap("Top Rated")
            compose.waitForText("Top rated — 3")
            val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
            assertTrue(top(best.name) < top(many.name))
            compose.tap("New Players")
            compose.waitForText("New players — 1")
        }
    }
}
