package com.ixrevan.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.ixrevan.app.data.Supa
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.minimalConfig
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.sql.DriverManager
import java.util.UUID

/** A player that a test made: the stand-in's user id and the sign-in details. */
data class Player(val id: String, val name: String, val email: String, val password: String = "secret123")

/** Test data through the backend stand-in: users, the mailbox and, for stakes, coins. */
object Backend {
    /** The newest code mailed to [email] of the given type (signup or recovery). */
    fun code(email: String, type: String): String {
        repeat(100) {
            File(System.getProperty("stub.mailbox")).readLines()
                .lastOrNull { "to=$email " in it && "type=$type " in it }
                ?.let { return it.substringAfter("code=").trim() }
            Thread.sleep(100)
        }
        error("no $type code mailed to $email")
    }

    /** Runs SQL on the stand-in's database, as a test setting up its data. */
    fun sql(sql: String, vararg params: Any?) {
        DriverManager.getConnection(System.getProperty("stub.db.url")).use { c ->
            c.prepareStatement(sql).use { st ->
                params.forEachIndexed { i, v -> st.setObject(i + 1, v) }
                st.execute()
            }
        }
    }

    /** The first value of a query on the stand-in's database, as text. */
    fun value(sql: String, vararg params: Any?): String? =
        DriverManager.getConnection(System.getProperty("stub.db.url")).use { c ->
            c.prepareStatement(sql).use { st ->
                params.forEachIndexed { i, v -> st.setObject(i + 1, v) }
                st.executeQuery().use { if (it.next()) it.getString(1) else null }
            }
        }

    /** Puts coins in a player's wallet as a confirmed deposit would. */
    fun deposit(p: Player, coins: Long) {
        sql("update wallets set balance_coins = balance_coins + ? where user_id = ?::uuid", coins, p.id)
        sql("insert into ledger (user_id, type, amount_coins) values (?::uuid, 'deposit', ?)", p.id, coins)
    }

    /** Signs up and confirms a new player through the app's client, then signs out. */
    fun newPlayer(prefix: String = "p", country: String = "NG"): Player = runBlocking {
        val tag = UUID.randomUUID().toString().take(8)
        val email = "$prefix$tag@example.com"
        Supa.client.auth.signUpWith(Email) {
            this.email = email; password = "secret123"
            data = buildJsonObject { put("username", "$prefix$tag"); put("country", country) }
        }
        Supa.client.auth.verifyEmailOtp(OtpType.Email.SIGNUP, email, code(email, "signup"))
        Player(Supa.client.auth.currentUserOrNull()!!.id, "$prefix$tag", email)
    }.also { signOut() }

    /** Another player's own client, to act for them while the app is signed in as someone else. */
    fun clientOf(p: Player): SupabaseClient = clients.getOrPut(p.id) {
        createSupabaseClient(System.getProperty("supabase.url"), "anon") {
            install(Auth) { minimalConfig() }
            install(Postgrest)
        }.also { c -> runBlocking { c.auth.signInWith(Email) { email = p.email; password = p.password } } }
    }

    private val clients = HashMap<String, SupabaseClient>()

    /** [from] challenges [to]; returns the challenge id. */
    fun challenge(from: Player, to: Player, stake: Long = 1000): String = runBlocking {
        clientOf(from).postgrest.from("challenges").insert(
            buildJsonObject { put("challenger_id", from.id); put("opponent_id", to.id); put("stake_coins", stake) },
        ) { select() }.data.substringAfter("\"id\":\"").substringBefore('"')
    }

    /** [p] calls a function of the backend with these arguments; returns its JSON reply. */
    fun rpc(p: Player, name: String, vararg args: Pair<String, Any>): String = runBlocking {
        clientOf(p).postgrest.rpc(name, buildJsonObject {
            args.forEach { (k, v) -> if (v is Number) put(k, v) else put(k, v.toString()) }
        }).data
    }

    /** A match between [a] (challenger) and [b], in progress; returns its id. */
    fun match(a: Player, b: Player, stake: Long = 1000): String {
        deposit(a, stake); deposit(b, stake)
        return rpc(b, "accept_challenge", "challenge_id" to challenge(a, b, stake)).trim('"')
    }

    fun signIn(p: Player) = runBlocking {
        Supa.client.auth.signInWith(Email) { email = p.email; password = p.password }
    }

    fun signOut() = runBlocking { Supa.client.auth.awaitInitialization(); Supa.client.auth.clearSession() }
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) = try {
    waitUntil(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown on:\n" + onAllNodes(androidx.compose.ui.test.isRoot()).printToString(40), e)
}

/** The [i]-th text field on screen. */
fun ComposeTestRule.field(i: Int) = onAllNodes(androidx.compose.ui.test.hasSetTextAction())[i]

/** Opens Find Opponent and searches for [name]. */
fun ComposeTestRule.searchPlayers(name: String) {
    tab("Find Opponent")
    waitForText("Search players by name")
    field(0).performTextInput(name)
}

/** Taps a bottom-bar tab. */
fun ComposeTestRule.tab(label: String) =
    onAllNodes(androidx.compose.ui.test.hasText(label) and androidx.compose.ui.test.hasClickAction())[0].performClick()

/** Taps the clickable node showing [text] (a button, a chip, a link). */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    val node = onAllNodes(
        androidx.compose.ui.test.hasText(text, substring = substring) and androidx.compose.ui.test.hasClickAction() and
            !androidx.compose.ui.test.hasSetTextAction(),
    )[0]
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Signs [p] in and launches the app. */
fun launchAs(p: Player): androidx.test.core.app.ActivityScenario<MainActivity> {
    Backend.signIn(p)
    return androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
}

/** Tests of two signed-up players, [a] and [b], both signed out when the test begins. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class TwoPlayerTest {
    @get:org.junit.Rule
    val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    protected lateinit var a: Player
    protected lateinit var b: Player

    @org.junit.Before
    fun twoPlayers() {
        Backend.signOut()
        b = Backend.newPlayer("b")
        a = Backend.newPlayer("a")
    }

    protected fun value(sql: String, vararg params: Any?) = Backend.value(sql, *params)
}
