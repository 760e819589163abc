/*
 * Keeps a Compose-observable list of in-progress matches, joined with both players' stats, and
 * keeps it current through Supabase. The init block runs one fetch and opens a realtime channel on
 * the matches table. Each change event schedules a debounced re-fetch, and refresh() runs the same
 * fetch on demand. All paths write the same state fields. The channel is unsubscribed and removed
 * when the ViewModel is cleared.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixrevan.app.data.LiveMatch
import com.ixrevan.app.data.MatchRow
import com.ixrevan.app.data.PlayerStat
import com.ixrevan.app.data.Supa

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class LiveViewModel : ViewModel() {

    var matches by mutableStateOf<List<LiveMatch>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * Held so that onCleared can unsubscribe and remove the channel.
     */
    private var channel: RealtimeChannel? = null
    /**
     * Holds the one pending debounced reload, which each new change event cancels and replaces.
     */
    private var reloadJob: Job? = null

    init {
        // loading turns false after the first fetch ends, whether it succeeded or failed, because
        // fetch catches its own errors.
        viewModelScope.launch { fetch(); loading = false }
        startRealtime()
    }

    /** Pull-to-refresh: re-fetch, keeping the current list on screen meanwhile. */
    fun refresh() {
        refreshing = true
        viewModelScope.launch { fetch(); refreshing = false }
    }

    /** Fetch in-progress matches + the two players' stats. */
    private suspend fun fetch() {
        try {
            val rows = Supa.client.from("matches")
                .select(Columns.list("id", "player_a", "player_b", "score_a", "score_b")) {
                    filter { eq("status", "in_progress") }
                    order("started_at", Order.DESCENDING)
                }
                .decodeList<MatchRow>()

            // Returning here skips the player_stats query, which would otherwise run with an empty
            // id list.
            if (rows.isEmpty()) {
                matches = emptyList(); error = null; return
            }

            // distinct collapses repeats, so if two matches share a player, that player's id
            // appears once in the isIn filter.
            val ids = rows.flatMap { listOf(it.playerA, it.playerB) }.distinct()
            val stats = Supa.client.from("player_stats")
                .select(Columns.list("player_id", "username", "avg_rating", "rating_count")) {
                    filter { isIn("player_id", ids) }
                }
                .decodeList<PlayerStat>()
                .associateBy { it.playerId }

            // Players with no stats row fall back to "Player", a 0.0 rating and a zero count, and
            // null scores fall back to 0.
            matches = rows.map { m ->
                val a = stats[m.playerA]; val b = stats[m.playerB]
                LiveMatch(
                    id = m.id,
                    playerA = m.playerA, playerB = m.playerB,
                    nameA = a?.name ?: "Player", nameB = b?.name ?: "Player",
                    ratingA = a?.rating ?: 0.0, ratingB = b?.rating ?: 0.0,
                    countA = a?.ratings ?: 0, countB = b?.ratings ?: 0,
                    scoreA = m.scoreA ?: 0, scoreB = m.scoreB ?: 0,
                )
            }
            error = null
        } catch (e: CancellationException) {
            // Rethrown so that a reload cancelled by a newer event stops quietly instead of
            // setting error.
            throw e
        } catch (e: Exception) {
            // matches is left untouched here, so the last good list stays on screen.
            error = "Check your connection and pull down to try again."
        }
    }

    /**
     * Listen for changes to the matches table (any status) and re-fetch the
     * list, debounced so a burst of scores doesn't hammer the network.
     * Subscription errors are ignored; the initial fetch and pull-to-refresh
     * still work.
     */
    private fun startRealtime() {
        // The nanoTime suffix gives each ViewModel instance its own channel name.
        val ch = Supa.client.channel("live-matches-${System.nanoTime()}")
        ch.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "matches"
        }.onEach {
            // For events at 0, 100 and 300 ms, only the job started at 300 ms survives, and it
            // fetches at 700 ms.
            reloadJob?.cancel()
            reloadJob = viewModelScope.launch {
                delay(400)
                fetch()
            }
        }.launchIn(viewModelScope)
        // The change flow is set up above, before subscribe is called here.
        viewModelScope.launch {
            try { ch.subscribe() } catch (_: Exception) { }
        }
        channel = ch
    }

    override fun onCleared() {
        channel?.let { ch ->
            CoroutineScope(Dispatchers.IO).launch {
                try { ch.unsubscribe(); Supa.client.realtime.removeChannel(ch) } catch (_: Exception) { }
            }
        }
    }
}
