/*
 * Holds the state of one match room for the screen. start(id) resets that state, loads the match
 * and subscribes to realtime updates of the matches table, reloading whenever the changed row is
 * this match. load() refreshes the match, player names and rating status, builds the game URL once
 * and starts the presence heartbeat for players. Messages the game posts come in through
 * onGameMessage and become RPCs followed by a reload. stop() cancels the heartbeat and tears down
 * the channel, and it runs from MatchRoomDisposable and onCleared.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.app.data.FullMatch
import com.ixrevan.app.data.IdOnly
import com.ixrevan.app.data.NameRow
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
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val ENGINE_BASE_URL = "https://engine.example"
private const val RELAY_URL = "wss://relay.example"

/**
 * The live match screen. The embedded game posts messages:
 * - `sniper-score-update` is reported to `update_match_score`.
 * - `sniper-match-complete` reports the round winner (`amIWinner`) to
 *   `report_match_result`.
 * - `forfeit-request` bumps [forfeitRequest].
 */
class MatchRoomViewModel : ViewModel() {

    /** In-memory debug log, capped at 80 lines. */
    val debugLog = mutableStateListOf<String>()
    /**
     * When the 81st line is added, index 0 is removed, so the list stays at 80 with the oldest
     * lines dropped first.
     */
    fun addLog(line: String) {
        debugLog.add(line)
        if (debugLog.size > 80) debugLog.removeAt(0)
    }
    /**
     * Null until the first successful load, and reset to null by start.
     */
    var match by mutableStateOf<FullMatch?>(null)
        private set
    /**
     * Maps profile id to username, with a null username stored as "Player".
     */
    var names by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * Set before each action coroutine launches and cleared in its finally, so the UI can disable
     * controls at once.
     */
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /**
     * Only queried for completed matches, and also set to true after submitRating succeeds.
     */
    var alreadyRated by mutableStateOf(false)
        private set
    /** Set when the game reports `sniper-match-complete`, before the server
     *  row settles. */
    var localGameOver by mutableStateOf(false)
        private set

    /** The game iframe URL, built once for an in-progress match. */
    var embedUrl by mutableStateOf<String?>(null)
        private set

    /** Increments each time the game sends `forfeit-request`. */
    var forfeitRequest by mutableIntStateOf(0)
        private set

    /** True when the match was not found or the first load failed. */
    var loadFailed by mutableStateOf(false)
        private set

    // Round already reported from this session; avoids a second report for
    // the same round.
    internal var reportedRound: Int? = null

    /**
     * Read fresh on every access, so it follows sign-in changes. It is empty when there is no
     * session.
     */
    private val me get() = Supa.client.auth.currentUserOrNull()?.id.orEmpty()
    val myId get() = me

    /**
     * False while match is null, because the null result of let is compared with true.
     */
    val isPlayer get() = match?.let { me == it.playerA || me == it.playerB } == true

    val isPlayerA get() = match?.playerA == me

    /**
     * For a viewer who is neither player this returns playerA. It is empty while no match is
     * loaded.
     */
    val opponentId: String get() = match?.let { if (it.playerA == me) it.playerB else it.playerA }.orEmpty()

    fun nameOf(id: String) = names[id] ?: "Player"

    /**
     * A non-null channel marks the room as started. start() uses it to skip restarts and stop()
     * uses it to find what to tear down.
     */
    private var channel: RealtimeChannel? = null

    private var presenceJob: Job? = null

    /**
     * Read when each realtime event arrives and sent to the heartbeat and score RPCs.
     */
    private var matchId: String = ""

    /**
     * Returns early only while a channel exists for the same id. After stop() has cleared the
     * channel, the same id reloads from scratch.
     */
    fun start(id: String) {
        if (channel != null && matchId == id) return
        matchId = id
        match = null
        embedUrl = null
        message = null
        localGameOver = false
        loadFailed = false
        reportedRound = null
        debugLog.clear()

        // The first load is not ordered against the subscription, so an update event can also
        // trigger load while this one runs.
        viewModelScope.launch { load() }

        // The nanoTime suffix gives every start a distinct channel name, such as
        // "match-42-<nanos>".
        val ch = Supa.client.channel("match-$id-${System.nanoTime()}")
        ch.postgresChangeFlow<PostgresAction.Update>(schema = "public") {
            table = "matches"
        }.onEach {
            // A missing or non-string id gives null, which never equals matchId, so no reload
            // happens.
            val rowId = it.record["id"]?.jsonPrimitive?.contentOrNull
            if (rowId == matchId) load()
        }.launchIn(viewModelScope)
        viewModelScope.launch {
            try {
                // A failed subscribe is swallowed. The room keeps the first load but gets no live
                // updates.
                ch.subscribe()
            } catch (e: Exception) { }
        }
        // Assigned right away, before the subscription finishes, so a quick second start(id) with
        // the same id returns early.
        channel = ch
    }

    /** Heartbeat while this room is open: announce once without notifying,
     *  then after 45 s announce with notify every 90 s while the match is in
     *  progress and the game hasn't ended locally. Best-effort. */
    private fun startPresence() {
        presenceJob?.cancel()
        presenceJob = viewModelScope.launch {
            announce(notify = false)
            delay(45_000L)
            // The condition is checked again after every delay against state refreshed by load().
            // The calls come at 0 s with notify off, then with notify at 45 s, 135 s, 225 s and so
            // on, until the match leaves in_progress or the game ends locally.
            while (match?.status == "in_progress" && !localGameOver) {
                announce(notify = true)
                delay(90_000L)
            }
        }
    }

    private suspend fun announce(notify: Boolean) {
        try {
            Supa.client.postgrest.rpc(
                "announce_match_presence",
                buildJsonObject {
                    put("p_match_id", matchId)
                    put("p_notify", notify)
                },
            )
        } catch (e: CancellationException) {
            // Rethrowing lets presenceJob.cancel() end the loop instead of being swallowed as a
            // failed heartbeat.
            throw e
        } catch (e: Exception) { /* best-effort heartbeat */ }
    }

    /**
     * A second call finds channel null and returns after cancelling the heartbeat.
     */
    fun stop() {
        presenceJob?.cancel()
        presenceJob = null
        val ch = channel ?: return
        channel = null
        // Off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ch.unsubscribe()
                Supa.client.realtime.removeChannel(ch)
            } catch (e: Exception) { }
        }
    }

    private suspend fun load() {
        try {
            val m = Supa.client.from("matches")
                .select(Columns.list("id", "status", "player_a", "player_b", "winner_id", "forfeited_by", "rounds", "score_a", "score_b", "current_round", "stake_coins")) {
                    filter { eq("id", matchId) }
                }
                .decodeList<FullMatch>()
                .firstOrNull()
            // An empty result sets loadFailed even on a later refresh, while the old match stays
            // shown.
            if (m == null) {
                loadFailed = true
                return
            }
            match = m
            // names is assigned before buildEmbedUrl below, so the URL carries real usernames.
            names = Supa.client.from("profiles")
                .select(Columns.list("id", "username")) {
                    filter { isIn("id", listOf(m.playerA, m.playerB)) }
                }
                .decodeList<NameRow>()
                .associate { it.id to (it.username ?: "Player") }
            // limit(1) suffices because only whether a rating exists matters.
            if (m.status == "completed") {
                alreadyRated = Supa.client.from("ratings")
                    .select(Columns.list("id")) {
                        filter { eq("match_id", m.id); eq("rater_id", me) }
                        limit(1)
                    }.decodeList<IdOnly>().isNotEmpty()
            }
            // Built only once, so later reloads never change the URL and never reload the WebView.
            if (embedUrl == null && m.status == "in_progress") {
                embedUrl = buildEmbedUrl(m)
            }
            // Heartbeat only for the two players; the null check keeps it to
            // one job across reloads.
            if (presenceJob == null &&
                m.status == "in_progress" &&
                (me == m.playerA || me == m.playerB)
            ) startPresence()
        } catch (e: CancellationException) {
            // Cancellation must propagate so that coroutines cancelled through viewModelScope
            // actually stop.
            throw e
        } catch (e: Exception) {
            // Keep what is shown on a failed refresh; flag only a failed
            // first load.
            if (match == null) loadFailed = true
        }
    }

    private fun buildEmbedUrl(m: FullMatch): String {
        val amA = me == m.playerA
        val amPlayer = me == m.playerA || me == m.playerB
        val oppId = if (amA) m.playerB else m.playerA
        // A linked map keeps insertion order, so the query reads tableId, websocketserver,
        // ruletype, userId and so on, e.g.
        // "...&userName=Ann&opponent.userId=u2&opponent.userName=Bo&first=".
        val params = linkedMapOf(
            "tableId" to m.id,
            "websocketserver" to "wss://realtime-host.example",
            "ruletype" to "sniperpool",
        )
        if (amPlayer) {
            params["userId"] = me
            params["userName"] = names[me] ?: "You"
            params["opponent.userId"] = oppId
            params["opponent.userName"] = names[oppId] ?: "Opponent"
            // Only player A gets "first", with an empty value, which appears as "first=".
            if (amA) params["first"] = ""
        } else {
            params["userId"] = me
            params["userName"] = "Spectator"
            params["spectator"] = ""
        }
        // URLEncoder uses form encoding, so a space in a name becomes '+' and "://" becomes
        // "%3A%2F%2F".
        return "https://embed-host.example/dist/index.html?" +
            params.entries.joinToString("&") { (k, v) ->
                "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
            }
    }

    /** A message from the game iframe. */
    fun onGameMessage(json: String) {
        // Text that is not JSON, or not a JSON object, is dropped without a log line.
        val msg = try {
            Json.parseToJsonElement(json).jsonObject
        } catch (e: Exception) {
            return
        }
        viewModelScope.launch {
            when (msg["type"]?.jsonPrimitive?.contentOrNull) {
                "sniper-score-update" -> {
                    // Score updates from spectators are ignored.
                    if (!isPlayer) return@launch
                    // Numbers are read as doubles and truncated, so 3.0 becomes 3 and 2.9 becomes
                    // 2. A missing p1 or p2 drops the whole update.
                    val a = msg["p1"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: return@launch
                    val b = msg["p2"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: return@launch
                    try {
                        Supa.client.postgrest.rpc(
                            "update_match_score",
                            buildJsonObject {
                                put("p_match_id", matchId)
                                put("p_score_a", a)
                                put("p_score_b", b)
                            },
                        )
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { return@launch }
                    load()
                }
                "forfeit-request" -> forfeitRequest++
                "sniper-match-complete" -> { localGameOver = true; val m = match ?: return@launch; if (!isPlayer) return@launch
                    // One report per round from this session.
                    val round = m.currentRound ?: 0
                    // A null currentRound counts as round 0, so a repeat of the same round from
                    // this session is ignored.
                    if (reportedRound == round) return@launch
                    // Recorded before the report suspends, so a duplicate message arriving
                    // meanwhile is dropped. A failed report still counts as sent.
                    reportedRound = round
                    // A missing or non-boolean amIWinner reads as false, which reports the
                    // opponent as winner.
                    reportRound(amIWinner = try { msg["amIWinner"]?.jsonPrimitive?.boolean == true } catch (e: Exception) { false })
                }
            }
        }
    }

    /** Reports the winner of the finished round; the server answers whether
     *  the match settled, is disputed, or awaits the opponent's report. */
    private suspend fun reportRound(amIWinner: Boolean) {
        val m = match ?: return
        busy = true
        val myUid = me
        val winner = if (amIWinner) myUid else opponentId
        try {
            val result = Supa.client.postgrest.rpc(
                "report_match_result",
                buildJsonObject {
                    put("p_match_id", m.id)
                    put("p_winner", winner)
                },
            ).decodeAs<String>()
            // Any result other than "settled" or "disputed", including unexpected strings, shows
            // the waiting text.
            message = when (result) {
                "settled" -> "Match complete."
                "disputed" -> "Your report doesn't match your opponent's — marked as disputed."
                else -> "Waiting on your opponent to confirm the result."
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            message = firstLine(e)
        } finally {
            busy = false
            // The reload runs after failures too, so the screen shows the server's current row.
            load()
        }
    }

    fun forfeit() {
        val m = match ?: return
        // Set synchronously, before the coroutine starts.
        busy = true
        viewModelScope.launch {
            try {
                Supa.client.postgrest.rpc("forfeit_match", buildJsonObject { put("p_match_id", m.id) })
                message = "Match forfeited."
            } catch (e: CancellationException) { throw e } catch (e: Exception) { message = firstLine(e) }
            finally {
                busy = false
                load()
            }
        }
    }

    /** Asks the opponent for a rematch. */
    fun requestRematch() {
        val m = match ?: return
        busy = true
        viewModelScope.launch {
            try {
                // No reload follows, so the match row is not refreshed here.
                Supa.client.postgrest.rpc("request_rematch", buildJsonObject { put("p_match_id", m.id) })
                message = "Rematch request sent."
            } catch (e: CancellationException) { throw e } catch (e: Exception) { message = firstLine(e) }
            finally { busy = false }
        }
    }

    fun submitRating(stars: Int, comment: String) {
        val m = match ?: return
        busy = true
        viewModelScope.launch {
            try {
                Supa.client.postgrest.rpc(
                    "submit_rating",
                    buildJsonObject {
                        put("p_match_id", m.id)
                        put("p_stars", stars)
                        // A blank comment is sent as JSON null; otherwise it is trimmed, so "  gg
                        // " becomes "gg".
                        if (comment.isBlank()) put("p_comment", JsonNull)
                        else put("p_comment", comment.trim())
                    },
                )
                message = "Rating submitted."
                alreadyRated = true
            } catch (e: CancellationException) { throw e } catch (e: Exception) { message = firstLine(e) }
            finally { busy = false }
        }
    }

    /**
     * For example, "duplicate key\nDETAIL: ..." becomes "duplicate key", cut to 160 characters. A
     * null or empty message gives the generic text.
     */
    private fun firstLine(e: Exception): String =
        e.message?.lineSequence()?.firstOrNull()?.take(160).orEmpty().ifEmpty { "Something went wrong. Try again." }

    /**
     * Runs the same teardown as leaving composition, for the case where the screen never disposed.
     */
    override fun onCleared() = stop()
}
