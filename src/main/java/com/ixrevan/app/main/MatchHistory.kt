/*
 * Shows the signed-in user's match history as a top bar above one of four states: a spinner, an
 * error message, an empty message, or a pull-to-refresh list of match cards. It reads the current
 * auth user's id, uses it to key a MatchHistoryViewModel and starts a load for that id. After that
 * it only reads the view model's loading, refreshing, error and matches values. Tapping a card
 * passes that match's id to onOpenMatch, and the top bar's back action calls onBack.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.EmptyState
import com.ixrevan.app.ui.ScreenTopBar
import com.ixrevan.app.ui.accent

import io.github.jan.supabase.auth.auth

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * HistWin marks both won and unfinished matches, and HistLoss marks only lost ones, as chosen
 * where each row picks its dot.
 */
private val HistWin = Color(0xFF22C55E)
private val HistLoss = Color(0xFFEF4444)

/**
 * The opt-in is required by PullToRefreshBox, which belongs to the experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MatchHistoryScreen(onBack: () -> Unit, onOpenMatch: (String) -> Unit) {
    val userId = Supa.client.auth.currentUserOrNull()?.id ?: ""
    // Keyed per user so a different account gets its own view model
    val vm: MatchHistoryViewModel = viewModel(key = "history-" + userId)
    // This runs on first composition and again only when userId changes, not on ordinary
    // recompositions.
    LaunchedEffect(userId) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Match history", onBack)
        // The branch order decides what shows. Loading hides everything else. An error is shown
        // only when no matches are held, so a failed reload keeps an already loaded list on
        // screen.
        when {
            vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            vm.error != null && vm.matches.isEmpty() -> EmptyState(
                "Couldn't load matches", vm.error ?: ""
            )
            vm.matches.isEmpty() -> EmptyState(
                "No matches yet", "Challenge someone to play your first match."
            )
            else -> PullToRefreshBox(
                isRefreshing = vm.refreshing,
                onRefresh = { vm.load(pull = true) },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying rows by match id keeps each row's composition tied to its match when
                    // the list changes, and LazyColumn requires these keys to be unique.
                    items(vm.matches, key = { it.id }) { m ->
                        // won is null while the match is not finished.
                        val dot = if (m.won == false) HistLoss else HistWin
                        val outcome = when (m.won) {
                            true -> "won"
                            false -> "lost"
                            null -> "in progress"
                        }

                        // The whole card is the tap target, and it forwards only the match id.
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = { onOpenMatch(m.id) }),
                            colors = CardDefaults.cardColors()
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Fifty percent corners on a square box draw a circle.
                                Box(Modifier.size(10.dp).background(dot, shape = RoundedCornerShape(50)))
                                Spacer(Modifier.width(10.dp))
                                // Weight 1 gives this column all width left over after the score
                                // and outcome, so long opponent names are cut with an ellipsis
                                // instead of pushing them off the row.
                                Column(Modifier.weight(1f)) {
                                    Text("vs ${m.opponentName}", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                                    // The first ten characters of endedAt are parsed as an ISO
                                    // date and shown as day, short month and year. If parsing
                                    // throws, for example on a null endedAt that becomes an empty
                                    // string, the raw ten characters are shown instead.
                                    val date = runCatching {
                                        LocalDate.parse(m.endedAt.orEmpty().take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
                                    }.getOrElse { m.endedAt.orEmpty().take(10) }
                                    Text(
                                        date,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                                    )
                                }
                                // The user's score comes first and the opponent's second, whatever
                                // the outcome.
                                Text(
                                    "${m.myScore} – ${m.oppScore}",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.width(8.dp))
                                // The outcome word reuses the dot colour, so an unfinished match
                                // is labelled in the win colour.
                                Text(outcome, style = MaterialTheme.typography.labelSmall, color = dot)
                            }
                        }
                    }
                }
            }
        }
    }
}
