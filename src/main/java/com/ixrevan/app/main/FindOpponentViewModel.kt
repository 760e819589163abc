package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.app.data.AppConfigRow
import com.ixrevan.app.data.ChallengeRef
import com.ixrevan.app.data.MatchRef
import com.ixrevan.app.data.MatchRow
import com.ixrevan.app.data.NewChallenge
import com.ixrevan.app.data.PlayerStat
import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.formatCoins
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Drives the Find Opponent tab: the player directory with live presence, the configured minimum
 * stake, and stake-confirmed challenges.
 *
 * Presence + "in a match" badges refresh off Supabase Realtime postgres-changes on matches and
 * challenges, with authoritative re-fetches rather than optimistic patching of the player list.
 */
class FindOpponentViewModel : ViewModel() {

    var players by mutableStateOf<List<PlayerStat>>(emptyList())
        private set
    /** Immediately true until the first load completes, then false. */
    var loading by mutableStateOf(true)
        private set
    /** True while a manual [refresh] is running; separate from [loading] so the list doesn't
     *  flicker into a full-screen spinner. */
    var refreshing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** Player ids this user has an outstanding challenge to (challenge sent). */
    var pending by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Map: opponentId → matchId for challenges I sent that were accepted and now have a linked
     *  in-progress match. Lets the Find Opponent card show "View Match" instead of "Challenge". */
    var accepted by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** opponentId → matchId for any in-progress match where I am a player (either side). Lets the
     *  card show "View Match" for games I accepted as well as games I initiated. */
    var myActive by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Minimum stake (coins) from app_config; absent or non-positive values keep the 1000 fallback. */
    var minStake by mutableLongStateOf(1000L)
        private set

    /** Search + sort/tier filter mode. */
    var search by mutableStateOf("")
    var filter by mutableStateOf(FilterMode.ALL)

    /** Banner message after a successful challenge send. */
    var message by mutableStateOf<String?>(null)
        private set

    /** The player an open stake-confirmation modal targets, or null. */
    var stakeTarget by mutableStateOf<PlayerStat?>(null)
        private set
    /** Stake input, pre-filled with minStake when opened. */
    var stakeInput by mutableStateOf("")
    /** Inline stake validation / send error distinct from the top-level [error]. */
    var stakeError by mutableStateOf<String?>(null)
        private set
    /** True while a challenge insert is in flight. */
    var sending by mutableStateOf(false)
        private set

    private var channel: RealtimeChannel? = null
    private var reloadJob: Job? = null

    private val me: String get() = Supa.client.auth.currentUserOrNull()?.id.orEmpty()

    val onlineCount: Int get() = players.count { it.isOnline == true }
    /**
     * A null isOnline or inActiveMatch counts as offline or not in a match.
     */
    val availableCount: Int get() = players.count { it.isOnline == true && it.inActiveMatch != true }

    /** Players after applying search + filter + sort. */
    val visible: List<PlayerStat>
        get() {
            val q = search.trim().lowercase()
            // Case-insensitive substring match on the name. A blank query after trimming keeps
            // everyone.
            val arr = if (q.isEmpty()) players else players.filter { it.name.lowercase().contains(q) }
            return when (filter) {
                FilterMode.TOP_RATED -> arr.sortedWith(RatingDescending())
                FilterMode.MOST_WINS -> arr.sortedByDescending { it.wins ?: 0 }
                // NEW keeps only players whose rating is exactly 0, in the fetched order.
                FilterMode.NEW -> arr.filter { it.ratings == 0 }
                FilterMode.ALL -> arr
            }
        }

    init {
        viewModelScope.launch {
            loadMinStake()
            fetchPlayers()
            fetchMine()
            // Runs even if the fetches failed, because they swallow their exceptions and the
            // spinner must not stay on forever.
            loading = false
        }
        // Starts in parallel with the initial load, not after it.
        startRealtime()
    }

    /** Pull-to-refresh / generic manual refresh — shows the spinner. */
    fun refresh() {
        refreshing = true
        viewModelScope.launch { fetchPlayers(); fetchMine(); refreshing = false }
    }

    /** Silent background refresh of the player list — never shows the spinner or flips [loading],
     *  so it doesn't flicker. */
    fun refreshQuietly() {
        viewModelScope.launch { fetchPlayers() }
    }

    private suspend fun loadMinStake() {
        try {
            val rows = Supa.client.from("app_config").select(Columns.list("min_stake_coins")) {
                limit(1)
            }.decodeList<AppConfigRow>()
            // A missing row, a null value, or a value of 0 or less leaves the current minimum
            // unchanged.
            rows.firstOrNull()?.minStakeCoins?.takeIf { it > 0 }?.let { minStake = it }
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            // Keep the current minimum stake.
        }
    }

    internal suspend fun fetchPlayers() {
        try {
            players = Supa.client.from("player_stats").select(Columns.ALL).decodeList<PlayerStat>()
                .filter { it.playerId != me }
            error = null
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            // On failure a previously loaded list stays on screen. The error is only shown when
            // there is nothing to display.
            if (players.isEmpty()) error = "Check your connection and pull down to try again."
        }
    }

    /** Pending + accepted challenge opponents, then map accepted challenges to their in-progress
     *  match so the card can offer "View Match", then all my in-progress matches. */
    internal suspend fun fetchMine() {
        val myId = me
        // With no signed-in user the maps keep their previous values.
        if (myId.isEmpty()) return
        try {
            val pendingRows = Supa.client.from("challenges")
                .select(Columns.list("id", "opponent_id")) {
                    filter { eq("challenger_id", myId); eq("status", "pending") }
                }.decodeList<ChallengeRef>()
            pending = pendingRows.map { it.opponentId }.toSet()

            val acceptedRows = Supa.client.from("challenges")
                .select(Columns.list("id", "opponent_id")) {
                    filter { eq("challenger_id", myId); eq("status", "accepted") }
                }.decodeList<ChallengeRef>()

            // Skips the matches query when there are no accepted challenges, so isIn is never
            // given an empty list.
            accepted = if (acceptedRows.isEmpty()) emptyMap() else {
                val matches = Supa.client.from("matches")
                    .select(Columns.list("id", "challenge_id")) {
                        filter { isIn("challenge_id", acceptedRows.map { it.id }); eq("status", "in_progress") }
                    }.decodeList<MatchRef>()
                val map = mutableMapOf<String, String>()
                for (ref in acceptedRows) {
                    // A challenge with no in-progress match is left out. If several matches share
                    // a challenge, the first one returned wins.
                    val m = matches.firstOrNull { it.challengeId == ref.id } ?: continue
                    // Key by opponentId so the card can look it up with opponent.playerId.
                    map[ref.opponentId] = m.id
                }
                map
            }

            // Also collect ALL in-progress matches where I am a player (as challenger or accepted
            // challengee). Keyed by the other player's id so the card can show "View Match".
            val activeRows = Supa.client.from("matches")
                .select(Columns.list("id", "player_a", "player_b")) {
                    filter {
                        eq("status", "in_progress")
                        or { eq("player_a", myId); eq("player_b", myId) }
                    }
                }.decodeList<MatchRow>()
            // If two in-progress matches involve the same opponent, the later row overwrites the
            // earlier one.
            myActive = activeRows.associate { row ->
                val opponent = if (row.playerA == myId) row.playerB else row.playerA
                opponent to row.id
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            // Non-fatal; buttons fall back gracefully if mine-fetch fails.
        }
    }

    /** Subscribe to matches + challenges changes and re-sync. Best-effort: the manual refresh +
     *  pull-to-refresh keep the list correct if the socket path fails. */
    private fun startRealtime() {
        val client = Supa.client
        // The nanoTime suffix gives each instance its own channel name, so two instances never
        // share a topic.
        val ch = client.realtime.channel("find-opponent-${System.nanoTime()}")
        val matchChanges = ch.postgresChangeFlow<PostgresAction>(schema = "public") { table = "matches" }
        val challengeChanges = ch.postgresChangeFlow<PostgresAction>(schema = "public") { table = "challenges" }
        // Debounces bursts of changes: each event cancels the pending reload, so several changes
        // within one second collapse into one re-fetch. Cancelling only stops the delay; a fetch
        // that refreshQuietly has already launched runs in its own coroutine and is not cancelled.
        val trigger = {
            reloadJob?.cancel()
            reloadJob = viewModelScope.launch {
                delay(1000)
                refreshQuietly()
                fetchMine()
            }
        }
        matchChanges.onEach { trigger() }.launchIn(viewModelScope)
        challengeChanges.onEach { trigger() }.launchIn(viewModelScope)
        viewModelScope.launch {
            // If subscribe fails the change flows never emit, and only a manual refresh updates
            // the list.
            try { ch.subscribe() } catch (_: Exception) { /* manual refresh works */ }
        }
        channel = ch
    }

    fun openStake(p: PlayerStat) {
        stakeTarget = p
        // Pre-fills the minimum so the default value always passes validation.
        stakeInput = minStake.toString()
        stakeError = null
    }

    fun closeStake() {
        stakeTarget = null
        stakeError = null
    }

    /**
     * Validate the stake against [minStake] before ever touching the network, then insert the
     * challenge.
     */
    fun confirmChallenge() {
        val target = stakeTarget ?: return
        // Decimals are truncated ("1500.9" becomes 1500). Blank or unparsable input becomes 0,
        // which then fails the minimum check below.
        val stake = stakeInput.trim().toDoubleOrNull()?.toLong() ?: 0L

        // Client-side minimum-stake guard (before any network call).
        if (stake < minStake) {
            stakeError = "Minimum stake is ${formatCoins(minStake)} coins."
            return
        }

        sending = true
        stakeError = null
        viewModelScope.launch {
            try {
                // Single INSERT only — an underfunded stake is rejected with
                // "INSUFFICIENT_BALANCE: ...", which we surface below.
                Supa.client.from("challenges").insert(
                    NewChallenge(me, target.playerId, stake),
                )
                // Marks the opponent as pending locally without re-fetching, so the card updates
                // right away.
                pending = pending + target.playerId
                message = "Challenge sent to ${target.name} for ${formatCoins(stake)} coins."
                closeStake()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                stakeError = challengeError(e)
            } finally {
                sending = false
            }
        }
    }

    /** Maps a failed challenge insert to a user-facing message. */
    private fun challengeError(e: Exception): String {
        val raw = e.message.orEmpty()
        // Wallet balance rejection: show the clean reason only.
        if (raw.contains("INSUFFICIENT_BALANCE")) {
            // Keeps the first line after the marker, trimmed. For example, "INSUFFICIENT_BALANCE:
            // Need 500 more\nDETAIL..." becomes "Need 500 more".
            val clean = raw.substringAfter("INSUFFICIENT_BALANCE:").lineSequence().first().trim()
            return clean.ifEmpty { "Your wallet balance is too low for that stake." }
        }
        val lower = raw.lowercase()
        // check-constraint violation — treat as below-minimum.
        if (lower.contains("check")) return "Minimum stake is ${formatCoins(minStake)} coins."
        // Server message — first line only, bounded.
        return raw.lineSequence().firstOrNull()?.take(160).orEmpty()
            .ifEmpty { "Couldn't send the challenge. Try again." }
    }

    /**
     * viewModelScope is already cancelled when onCleared runs, so the unsubscribe runs on a
     * separate IO scope. Failures are swallowed.
     */
    override fun onCleared() { channel?.let { c -> CoroutineScope(Dispatchers.IO).launch { runCatching { c.unsubscribe() } } } }
}
