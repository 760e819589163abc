/*
 * Loads the signed-in user's in-progress and completed matches, newest first, and exposes them as
 * Compose state. load() runs one coroutine that fetches match rows, looks up opponent usernames in
 * a second query, then turns each row into a MyMatchItem seen from the user's side. The flags and
 * the error message tell the screen what to show.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.app.data.MyMatchItem
import com.ixrevan.app.data.MyMatchRow
import com.ixrevan.app.data.NameRow
import com.ixrevan.app.data.Supa
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// My matches (in progress + finished) for the signed-in user:
// newest first, with the opponent's name resolved.
class MatchHistoryViewModel : ViewModel() {

    /**
     * Replaced as a whole only on success; a failed load leaves the previous list in place.
     */
    var matches by mutableStateOf<List<MyMatchItem>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun load(pull: Boolean = false) {
        // Set before the launch so a pull shows its indicator at once; the first load relies on
        // loading starting true.
        if (pull) refreshing = true
        viewModelScope.launch {
            try {
                val me = Supa.client.auth.currentUserOrNull()?.id ?: ""

                val rows = Supa.client.from("matches")
                    .select(
                        Columns.list(
                            "id", "status", "player_a", "player_b",
                            "winner_id", "score_a", "score_b", "ended_at"
                        )
                    ) {
                        filter {
                            isIn("status", listOf("in_progress", "completed"))
                            // Either column may hold the user, and this group is combined with the
                            // status filter above.
                            or { eq("player_a", me); eq("player_b", me) }
                        }
                        // Sorts by started_at even though that column is not selected.
                        order("started_at", Order.DESCENDING)
                    }
                    .decodeList<MyMatchRow>()

                // Resolve opponent names in one query
                val opponentIds = rows.map { if (it.playerA == me) it.playerB else it.playerA }.distinct()
                val names = HashMap<String, String>()
                // Skips the profiles query when there are no matches.
                if (opponentIds.isNotEmpty()) {
                    Supa.client.from("profiles")
                        .select(Columns.list("id", "username")) {
                            filter { isIn("id", opponentIds) }
                        }
                        .decodeList<NameRow>()
                        .forEach { n -> names[n.id] = n.username ?: "Opponent" }
                }

                matches = rows.map { row ->
                    val asA = row.playerA == me
                    // For example, when player_a is the user, the opponent is player_b.
                    val opId = if (asA) row.playerB else row.playerA
                    MyMatchItem(
                        id = row.id,
                        status = row.status,
                        opponentId = opId,
                        opponentName = names[opId] ?: "Opponent",
                        endedAt = row.endedAt,
                        won = if (row.status == "completed") row.winnerId == me else null,
                        myScore = if (asA) (row.scoreA ?: 0) else (row.scoreB ?: 0),
                        oppScore = if (asA) (row.scoreB ?: 0) else (row.scoreA ?: 0)
                    )
                }
                error = null
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as a connection
                // error.
                throw e
            } catch (_: Exception) {
                // Keep stale data if we had it; flag error only when nothing is shown.
                if (matches.isEmpty()) error = "Check your connection and pull down to try again."
            } finally {
                // Both flags are cleared whether the load succeeds, fails or is cancelled.
                loading = false
                refreshing = false
            }
        }
    }
}
