/*
 * Renders the live-match list from LiveViewModel state and lets the user pull down to refresh it.
 * LiveScreen reads the view model's matches, loading, error and refreshing values, then shows one
 * of four bodies under a fixed title: a loading view, an error, an empty notice, or one MatchCard
 * per match. Each MatchCard shows the score and two PlayerColumns, and sends profile taps and
 * match entry back through the screen's callbacks. The signed-in user's id decides which cards get
 * an enabled Enter button.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrevan.app.data.LiveMatch
import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.AppCard
import com.ixrevan.app.ui.Avatar
import com.ixrevan.app.ui.EmptyState
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.ScreenTitle
import com.ixrevan.app.ui.Stars
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.accentSoft
import com.ixrevan.app.ui.danger
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary
import io.github.jan.supabase.auth.auth

/** Live matches screen with pull-to-refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveScreen(
    vm: LiveViewModel,
    onOpenMatch: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // Null when no user is signed in; then no card counts as the user's match, so every card shows
    // the disabled outlined button.
    val myId = Supa.client.auth.currentUserOrNull()?.id

    // The refreshing flag drives the indicator, and a pull calls vm.refresh.
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title is always the first item, so it stays visible in loading, error and empty
            // states; the count badge appears only when there is at least one match.
            item {
                ScreenTitle("Live") {
                    if (vm.matches.isNotEmpty()) {
                        Text(
                            "${vm.matches.size} on now",
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(accentSoft)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
            }
            when {
                // Branch order matters: loading and error replace the list only when nothing is
                // cached. For example, with 3 matches already loaded and a failed refresh, the
                // else branch still shows the 3 cards.
                vm.loading && vm.matches.isEmpty() -> item { LoadingView("Loading matches…") }
                // Error is read twice; the elvis operator covers the second read, so the message
                // falls back to an empty string.
                vm.error != null && vm.matches.isEmpty() -> item {
                    EmptyState("Couldn't load matches", vm.error ?: "")
                }
                // Reached only when the list is empty, nothing is loading and there is no error.
                vm.matches.isEmpty() -> item {
                    EmptyState("No upcoming matches", "Check back once an event is scheduled.")
                }
                else -> items(vm.matches, key = { it.id }) { match ->
                    MatchCard(
                        match = match,
                        isMyMatch = myId != null && (match.playerA == myId || match.playerB == myId),
                        onEnter = { onOpenMatch(match.id) },
                        onOpenProfile = onOpenProfile,
                    )
                }
            }
        }
    }
}

/**
 * Card for one match with a LIVE marker, the score, both players side by side, and a button chosen
 * by isMyMatch.
 */
@Composable
private fun MatchCard(
    match: LiveMatch,
    isMyMatch: Boolean,
    onEnter: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    AppCard {
        // header: LIVE pill
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(danger))
            Spacer(Modifier.width(6.dp))
            Text("LIVE", color = danger, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        // hero score
        Column(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("POTS", color = textSecondary, fontSize = 11.sp, letterSpacing = 1.sp)
            // Score A is on the left, matching the order of the player columns below.
            Text(
                "${match.scoreA} - ${match.scoreB}",
                color = accent,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        // two player columns
        Row(Modifier.fillMaxWidth()) {
            // Both sides use weight 1f, so they split the width left after the VS label equally.
            // Clip comes before clickable, so the touch ripple is rounded. Padding comes after it,
            // so the padded area also responds to taps.
            PlayerColumn(
                match.nameA, match.ratingA, match.countA,
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { onOpenProfile(match.playerA) }.padding(4.dp),
            )
            // The top padding moves the label down from the top of the row.
            Text("VS", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp))
            PlayerColumn(
                match.nameB, match.ratingB, match.countB,
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { onOpenProfile(match.playerB) }.padding(4.dp),
            )
        }

        Spacer(Modifier.height(14.dp))
        // Only a participant, meaning playerA or playerB equals the current user id, gets the
        // enabled button that calls onEnter.
        if (isMyMatch) {
            PrimaryButton("Enter Match", true, onClick = onEnter)
        } else {
            OutlinedButton(
                onClick = onEnter,
                enabled = false,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, accent),
                contentPadding = PaddingValues(vertical = 14.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("View Match", color = accent, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
        }
    }
}

/**
 * One player's avatar, name and star rating, stacked and centred inside the modifier passed in by
 * the caller.
 */
@Composable
private fun PlayerColumn(name: String, rating: Double, count: Int, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(name)
        Spacer(Modifier.height(6.dp))
        // A single line with an ellipsis keeps a long name from wrapping, so both columns keep the
        // same layout.
        Text(name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Stars(rating, count)
    }
}
