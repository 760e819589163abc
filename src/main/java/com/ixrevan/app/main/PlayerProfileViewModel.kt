/*
 * Loads one player's public profile into Compose-observable state held by a view model. load()
 * cancels any running fetch and resets state. It then runs up to five Supabase queries in sequence
 * inside one coroutine: profile, stats, recent completed matches, recent reviews and opponent
 * usernames. The results are folded into a single ProfileState. A missing profile row ends early
 * with notFound, and any other exception replaces everything with an error message.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixrevan.app.data.DoneMatch
import com.ixrevan.app.data.NameRow
import com.ixrevan.app.data.ProfileRow
import com.ixrevan.app.data.ProfileState
import com.ixrevan.app.data.PublicMatch
import com.ixrevan.app.data.PublicReview
import com.ixrevan.app.data.RatingRow
import com.ixrevan.app.data.StatsRow
import com.ixrevan.app.data.Supa

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/** A public profile: name, record, rating, history and reviews, read from the
 *  profiles, player_stats, matches and ratings tables. Any failure while
 *  loading shows a single error message. load() skips an id that is already
 *  loaded unless forced. */
class PlayerProfileViewModel : ViewModel() {
    /**
     * Each update replaces the whole object, so the UI recomposes from one complete snapshot.
     */
    var state by mutableStateOf(ProfileState())
        private set

    /**
     * Set as soon as the fetch starts, so it also matches a load that failed or is still running;
     * a retry after an error therefore needs force = true.
     */
    private var loadedId: String? = null
    private var job: Job? = null

    fun load(id: String, force: Boolean = false) {
        // For example, load("p1") twice runs one fetch, while load("p1", force = true) fetches
        // again.
        if (!force && loadedId == id) return
        loadedId = id
        // Cancels an earlier fetch and clears the previous player's data before the new fetch
        // begins.
        job?.cancel()
        state = ProfileState()
        job = viewModelScope.launch {
            try {
                // Profile row; without it the player counts as not found.
                val profile = Supa.client.from("profiles")
                    .select(columns = Columns.list("username", "country", "created_at")) {
                        filter { eq("id", id) }
                    }.decodeList<ProfileRow>().firstOrNull()
                if (profile == null) { state = ProfileState(loading = false, notFound = true); return@launch }

                // Rating / record.
                val stats = Supa.client.from("player_stats")
                    .select(columns = Columns.list("avg_rating", "rating_count", "wins", "losses")) {
                        filter { eq("player_id", id) }
                    }.decodeList<StatsRow>().firstOrNull()

                // Last finished matches.
                val played = Supa.client.from("matches")
                    .select(columns = Columns.list("id", "winner_id", "player_a", "player_b", "ended_at", "score_a", "score_b")) {
                        filter {
                            eq("status", "completed")
                            // A player can be stored on either side of a match, so both columns
                            // are checked.
                            or { eq("player_a", id); eq("player_b", id) }
                        }
                        order("ended_at", Order.DESCENDING)
                        limit(10)
                    }.decodeList<DoneMatch>()

                // Latest reviews with the rater's name.
                val reviews = Supa.client.from("ratings")
                    .select(columns = Columns.raw("stars, comment, created_at, rater_id, rater:rater_id(username)")) {
                        filter { eq("rated_player", id) }
                        order("created_at", Order.DESCENDING)
                        limit(10)
                    }.decodeList<RatingRow>()

                // Opponent names for the match list.
                val opponentIds = played.map { if (it.playerA == id) it.playerB else it.playerA }.distinct()
                val names: Map<String, String> =
                    if (opponentIds.isEmpty()) emptyMap() else
                        Supa.client.from("profiles")
                            .select(columns = Columns.list("id", "username")) {
                                filter { isIn("id", opponentIds) }
                            }.decodeList<NameRow>().associate { it.id to (it.username ?: "opponent") }

                state = ProfileState(
                    loading = false,
                    username = profile.username ?: "Player",
                    country = profile.country,
                    wins = stats?.wins ?: 0,
                    losses = stats?.losses ?: 0,
                    avgRating = stats?.avgRating ?: 0.0,
                    ratingCount = stats?.ratingCount ?: 0,
                    matches = played.map {
                        val opp = if (it.playerA == id) it.playerB else it.playerA
                        // Scores are flipped to this player's view: as player_b with score_a 3 and
                        // score_b 5, they see 5 to 3. The match counts as a win only when
                        // winner_id equals this id.
                        PublicMatch(
                            it.winnerId == id,
                            opp,
                            names[opp] ?: "opponent",
                            it.endedAt,
                            if (it.playerA == id) it.scoreA else it.scoreB,
                            if (it.playerA == id) it.scoreB else it.scoreA
                        )
                    },
                    reviews = reviews.map {
                        PublicReview(it.raterId, it.rater?.username ?: "Player", it.stars, it.comment, it.createdAt)
                    }
                )
            } catch (e: CancellationException) {
                // Rethrown so that a fetch cancelled by a newer load() does not write the error
                // message over the new player's state.
                throw e
            } catch (e: Exception) {
                // Any query or decoding failure discards the partial results and leaves only this
                // message.
                state = ProfileState(loading = false, error = "Couldn't load this profile. Check your connection.")
            }
        }
    }
}
