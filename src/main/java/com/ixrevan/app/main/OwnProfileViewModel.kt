/*
 * Loads the signed-in user's profile screen data and edits their username, exposing everything as
 * Compose state that the UI reads. load queries profiles, wallets, player stats, the five latest
 * completed matches and the five latest ratings, then resolves opponent names in one extra query.
 * It writes state only after every query succeeds. saveUsername checks that the trimmed input is
 * non-empty, changed and not taken before updating the profile row. Both run in viewModelScope,
 * and the loading and saving flags are cleared when they finish.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.app.data.ActivityItem
import com.ixrevan.app.data.DoneMatch
import com.ixrevan.app.data.IdOnly
import com.ixrevan.app.data.NameRow
import com.ixrevan.app.data.ProfileRow
import com.ixrevan.app.data.PublicReview
import com.ixrevan.app.data.RatingRow
import com.ixrevan.app.data.StatsRow
import com.ixrevan.app.data.Supa
import com.ixrevan.app.data.WalletRow
import com.ixrevan.app.ui.timeAgoText
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class OwnProfileViewModel : ViewModel() {
    /**
     * Starts true and is set to false once by the first load to finish, whether it succeeded or
     * failed; later loads never set it back to true.
     */
    var loading by mutableStateOf(true); private set
    var username by mutableStateOf(""); private set
    /**
     * Stays null until a wallet row is found, which lets the UI tell no wallet apart from a zero
     * balance.
     */
    var balance by mutableStateOf<Long?>(null); private set
    var wins by mutableStateOf(0); private set
    var losses by mutableStateOf(0); private set
    var avgRating by mutableStateOf(0.0); private set
    var ratingCount by mutableStateOf(0); private set
    var activity by mutableStateOf<List<ActivityItem>>(emptyList()); private set
    var reviews by mutableStateOf<List<PublicReview>>(emptyList()); private set

    var editing by mutableStateOf(false); private set
    /**
     * Has a public setter so the edit field can write to it; saveUsername trims it before any
     * check.
     */
    var usernameInput by mutableStateOf("")
    var usernameError by mutableStateOf<String?>(null); private set
    var saving by mutableStateOf(false); private set

    /**
     * Gives an empty string when no one is signed in, which load treats as a reason to do nothing.
     */
    private val me: String get() = Supa.client.auth.currentUserOrNull()?.id ?: ""

    fun load() {
        val uid = me; if (uid.isEmpty()) return
        viewModelScope.launch {
            try {
                val profile = Supa.client.from("profiles")
                    .select(Columns.list("username", "country", "created_at")) { filter { eq("id", uid) } }
                    .decodeList<ProfileRow>().firstOrNull()
                val wallet = Supa.client.from("wallets")
                    .select(Columns.list("balance_coins")) { filter { eq("user_id", uid) } }
                    .decodeList<WalletRow>().firstOrNull()
                val stats = Supa.client.from("player_stats")
                    .select(Columns.list("avg_rating", "rating_count", "wins", "losses")) { filter { eq("player_id", uid) } }
                    .decodeList<StatsRow>().firstOrNull()
                val doneMatches = Supa.client.from("matches")
                    .select(Columns.list("id", "winner_id", "player_a", "player_b", "ended_at", "score_a", "score_b")) {
                        filter {
                            eq("status", "completed")
                            // Combined with the status filter, this means completed AND (player_a
                            // = uid OR player_b = uid).
                            or { eq("player_a", uid); eq("player_b", uid) }
                        }
                        order("ended_at", Order.DESCENDING)
                        limit(5)
                    }
                    .decodeList<DoneMatch>()
                val ratings = Supa.client.from("ratings")
                    .select(Columns.raw("stars, comment, created_at, rater_id, rater:rater_id(username)")) {
                        filter { eq("rated_player", uid) }
                        order("created_at", Order.DESCENDING)
                        limit(5)
                    }
                    .decodeList<RatingRow>()

                // Resolve opponents in one query, not per item.
                val oppIds = doneMatches.map { if (it.playerA == uid) it.playerB else it.playerA }.distinct()
                // With no matches, the query is skipped and every lookup below falls back to
                // "opponent".
                val names = if (oppIds.isEmpty()) emptyMap<String, String>() else
                    Supa.client.from("profiles")
                        .select(Columns.list("id", "username")) { filter { isIn("id", oppIds) } }
                        .decodeList<NameRow>().associate { it.id to (it.username ?: "opponent") }

                val matchActivity = doneMatches.map {
                    // Only an exact winner match counts as a win, so any other winnerId, including
                    // null, is shown as a loss.
                    val won = it.winnerId == uid
                    val o = names[if (it.playerA == uid) it.playerB else it.playerA] ?: "opponent"
                    ActivityItem(if (won) "win" else "loss",
                        if (won) "Match won" else "Match lost",
                        "vs $o", timeAgoText(it.endedAt))
                }
                val createdAt = profile?.createdAt
                val events = if (createdAt != null) listOf(
                    ActivityItem("account", "Welcome to PlayWin Snooker!", "Account created", timeAgoText(createdAt)),
                    ActivityItem("wallet", "Wallet created", "Fund your wallet", timeAgoText(createdAt)),
                ) else emptyList()

                // All fields are assigned here, after the last query, so a failure partway through
                // changes nothing on screen.
                username = profile?.username ?: ""
                balance = wallet?.balanceCoins
                wins = stats?.wins ?: 0
                losses = stats?.losses ?: 0
                avgRating = stats?.avgRating ?: 0.0
                ratingCount = stats?.ratingCount ?: 0
                // Match items come first, newest first, followed by the two account-creation
                // items.
                activity = matchActivity + events
                reviews = ratings.map {
                    PublicReview(it.raterId, it.rater?.username ?: "Player", it.stars, it.comment, it.createdAt)
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                // A failed load keeps the values already shown.
            } finally {
                loading = false
            }
        }
    }

    /**
     * Seeds the input with the current name and clears any old error, so each edit starts fresh.
     */
    fun openEdit() { usernameInput = username; usernameError = null; editing = true }
    fun closeEdit() { editing = false }

    fun saveUsername() {
        val next = usernameInput.trim()
        if (next.isEmpty()) { usernameError = "Username can't be empty."; return }
        // An unchanged name closes the editor without calling the server.
        if (next == username) { editing = false; return }
        saving = true; usernameError = null
        viewModelScope.launch {
            try {
                val taken = Supa.client.from("profiles")
                    .select(Columns.list("id")) { filter { eq("username", next) }; limit(1) }
                    .decodeList<IdOnly>()
                // Any existing row with this name counts as taken, including the user's own row,
                // but the unchanged case has already returned.
                if (taken.isNotEmpty()) {
                    usernameError = "That username is already taken."
                } else {
                    Supa.client.from("profiles")
                        .update({ set("username", next) }) { filter { eq("id", me) } }
                    username = next
                    editing = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Shows only the first line of the exception message, cut to 160 characters, or a
                // generic text when there is no message.
                usernameError = e.message?.lineSequence()?.firstOrNull()?.take(160) ?: "Couldn't save. Try again."
            } finally {
                // Cleared on every path, so the save control is re-enabled even after an error.
                saving = false
            }
        }
    }
}
