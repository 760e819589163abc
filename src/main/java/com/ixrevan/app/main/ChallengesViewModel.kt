/*
 * Holds the state of a challenges screen: pending challenges sent to the signed-in user, and the
 * user's own pending or accepted challenges, each paired with its in-progress match id when one
 * exists. fetch fills both lists from the challenges table, with a second query on matches for
 * accepted ones. init runs fetch once and opens a realtime channel whose change events schedule a
 * delayed re-fetch. accept and decline call database RPCs, set busyId while they run and report
 * outcomes through message and needsFunding. When the view model is cleared, the channel is
 * unsubscribed and removed.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.app.data.IncomingRow
import com.ixrevan.app.data.MatchRef
import com.ixrevan.app.data.OutgoingItem
import com.ixrevan.app.data.OutgoingRow
import com.ixrevan.app.data.Supa
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ChallengesViewModel : ViewModel() {

    var incoming by mutableStateOf<List<IncomingRow>>(emptyList()); private set
    var outgoing by mutableStateOf<List<OutgoingItem>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var refreshing by mutableStateOf(false); private set
    /**
     * Id of the challenge whose accept or decline call is in flight, or null when none is running.
     */
    var busyId by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null); private set
    var needsFunding by mutableStateOf(false); private set

    /**
     * Empty when no user is signed in, in which case fetch returns without loading anything.
     */
    private val me: String get() = Supa.client.auth.currentUserOrNull()?.id.orEmpty()
    private var channel: RealtimeChannel? = null
    private var reloadJob: Job? = null

    init {
        // loading turns false only after the first fetch finishes, even if that fetch failed or
        // returned early.
        viewModelScope.launch { fetch(); loading = false }
        startRealtime()
    }

    fun refresh() {
        refreshing = true
        viewModelScope.launch { fetch(); refreshing = false }
    }

    /**
     * Errors other than cancellation are swallowed, so a failed load keeps the lists already
     * shown.
     */
    suspend fun fetch() {
        val userId = me
        if (userId.isEmpty()) return
        try {
            // Incoming (other players challenging me)
            incoming = Supa.client.from("challenges")
                .select(Columns.raw("id, stake_coins, challenger:challenger_id(id, username)")) {
                    filter { eq("opponent_id", userId); eq("status", "pending") }
                }.decodeList()

            // Outgoing (my pending + accepted challenges)
            val out = Supa.client.from("challenges")
                .select(Columns.raw("id, status, stake_coins, opponent:opponent_id(id, username)")) {
                    filter {
                        eq("challenger_id", userId)
                        isIn("status", listOf("pending", "accepted"))
                    }
                }.decodeList<OutgoingRow>()

            val acceptedIds = out.filter { it.status == "accepted" }.map { it.id }
            // Only accepted challenges can have a live match, so the matches query is skipped when
            // there are none. The result maps challenge id to match id and drops rows whose
            // challengeId is null. For example, accepted challenge c1 with in-progress match m9
            // gives c1 → m9, while pending rows later get null.
            val liveByChallenge: Map<String, String> = if (acceptedIds.isEmpty()) emptyMap()
            else Supa.client.from("matches")
                .select(Columns.list("id", "challenge_id")) {
                    filter { isIn("challenge_id", acceptedIds); eq("status", "in_progress") }
                }.decodeList<MatchRef>()
                .mapNotNull { ref -> ref.challengeId?.let { it to ref.id } }
                .toMap()

            outgoing = out.map {
                OutgoingItem(it.id, it.status, it.stakeCoins, it.opponent, liveByChallenge[it.id])
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // leave existing lists
        }
    }

    // Live: any challenges change → re-fetch (debounced)
    private fun startRealtime() {
        // The nanoTime suffix gives each view model instance its own channel name.
        val ch = Supa.client.channel("challenges-${System.nanoTime()}")
        ch.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "challenges"
        }.onEach {
            // Each event cancels the pending reload and starts a new 400 ms wait, so a burst of
            // changes leads to one fetch after the last event.
            reloadJob?.cancel()
            reloadJob = viewModelScope.launch { delay(400); fetch() }
        }.launchIn(viewModelScope)
        viewModelScope.launch {
            // Subscribe errors are ignored, which leaves the screen without live updates while
            // refresh still works.
            try { ch.subscribe(blockUntilSubscribed = false) } catch (_: Exception) { }
        }
        channel = ch
    }

    fun accept(id: String, onMatch: (String) -> Unit) {
        // Clears the previous outcome so the UI shows only the result of this call.
        busyId = id; message = null; needsFunding = false
        viewModelScope.launch {
            try {
                val matchId = Supa.client.postgrest.rpc(
                    "accept_challenge", buildJsonObject { put("challenge_id", id) }
                ).decodeAs<String>()
                busyId = null
                // A non-empty match id is passed to onMatch with no re-fetch. An empty one reloads
                // the lists instead.
                if (matchId.isNotEmpty()) { onMatch(matchId); return@launch }
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                busyId = null
                val m = e.message ?: ""
                if (m.contains("INSUFFICIENT_BALANCE")) {
                    // Keeps the first line of the text after the marker. For example,
                    // "INSUFFICIENT_BALANCE: Need 50 coins" followed by more lines gives "Need 50
                    // coins".
                    val detail = m.substringAfter("INSUFFICIENT_BALANCE:").lineSequence().first().trim()
                    message = detail.ifEmpty { "Your wallet balance is too low for this stake." }
                    needsFunding = true
                } else {
                    // Other errors show the first line of the message, capped at 160 characters,
                    // or a fallback when that line is empty.
                    message = (m.lineSequence().firstOrNull()?.take(160) ?: "")
                        .ifEmpty { "Couldn't accept the challenge. Try again." }
                }
            }
        }
    }

    fun decline(id: String) {
        busyId = id; message = null; needsFunding = false
        viewModelScope.launch {
            try {
                Supa.client.postgrest.rpc(
                    "decline_challenge", buildJsonObject { put("challenge_id", id) }
                )
                message = "Challenge declined."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.message?.lineSequence()?.firstOrNull()?.take(160) ?: "Couldn't decline. Try again."
            } finally {
                // Runs on success and on failure, so the button is released and the lists are
                // reloaded either way.
                busyId = null; fetch()
            }
        }
    }

    override fun onCleared() {
        // With no channel there is nothing to unsubscribe.
        val ch = channel ?: return
        // viewModelScope is already cancelled here, so clean up on a separate scope.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ch.unsubscribe()
                Supa.client.realtime.removeChannel(ch)
            } catch (_: Exception) { }
        }
    }
}
