/*
 * Handles realtime challenge updates. When a row is accepted and the current user is its
 * challenger, it asks the matches table for the match linked to that challenge and writes the
 * match id into a Compose state. Any other update is dropped before a query runs.
 */
package com.ixrevan.app.main

import androidx.compose.runtime.MutableState
import com.ixrevan.app.data.MatchRef
import com.ixrevan.app.data.Supa
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class MatchUpdateCollector(
    private val uid: String,
    private val scope: CoroutineScope,
    private val matchIdState: MutableState<String>,
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(value: PostgresAction.Update) {
        val row = value.record
        val status = row["status"]?.jsonPrimitive?.contentOrNull
        val challengerId = row["challenger_id"]?.jsonPrimitive?.contentOrNull
        val challengeId = row["id"]?.jsonPrimitive?.contentOrNull
        // All three checks must pass. A status of "pending" or a different challenger id returns
        // before any network call, and a missing id leaves nothing to filter on.
        if (status != "accepted" || challengerId != uid || challengeId == null) return

        // Look up the match created for the accepted challenge; any failure but cancellation is
        // ignored
        val ref = scope.runCatching {
            Supa.client.from("matches")
                .select(Columns.list("id")) {
                    filter {
                        eq("challenge_id", challengeId)
                    }
                    limit(1)
                }
                .decodeList<MatchRef>()
                .firstOrNull()
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // If no match row exists yet, the state keeps its previous value.
        if (ref != null) matchIdState.value = ref.id
    }
}
