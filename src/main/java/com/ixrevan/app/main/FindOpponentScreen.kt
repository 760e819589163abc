/*
 * Renders a pull-to-refresh list of players to challenge, reading all state from
 * FindOpponentViewModel and writing search text, filter choice and stake input straight back into
 * it. A background loop refreshes quietly every 30 seconds, while a pull calls the visible
 * refresh. The list is built in a fixed order: title, stats banner, search field, filter pills, an
 * optional message, a count header, then exactly one of loading, error, empty or player cards.
 * Each card's action comes from the model's myActive, accepted and pending collections, and the
 * stake sheet is composed whenever stakeTarget is non-null.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrevan.app.data.PlayerStat
import com.ixrevan.app.data.countryFlag
import com.ixrevan.app.ui.AppCard
import com.ixrevan.app.ui.Avatar
import com.ixrevan.app.ui.EmptyState
import com.ixrevan.app.ui.LabeledField
import com.ixrevan.app.ui.PillButton
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.accentSoft
import com.ixrevan.app.ui.border
import com.ixrevan.app.ui.danger
import com.ixrevan.app.ui.surface
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary

import kotlinx.coroutines.delay

/**
 * Bright green for the online dots in both the stats banner and player cards.
 */
private val OnlineGreen = Color(0xFF39FF88)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindOpponentScreen(
    vm: FindOpponentViewModel,
    onOpenMatch: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // Keyed on Unit, so the loop starts once when the screen enters composition and ends when it
    // leaves, because delay is cancellable. The first quiet refresh comes 30 seconds after entry,
    // not immediately.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            vm.refreshQuietly()
        }
    }

    // Read once so the count header and the rendered rows use the same list within one
    // composition.
    val visible = vm.visible

    // The spinner follows vm.refreshing, so it stays visible until the model clears that flag.
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text("Find Opponent", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }

            // Online / Ready-to-play stats banner
            item {
                StatsBanner(vm.onlineCount, vm.availableCount)
            }

            // Search
            item {
                // Every keystroke is written directly to vm.search. No debounce is applied here.
                OutlinedTextField(
                    value = vm.search,
                    onValueChange = { vm.search = it },
                    placeholder = { Text("Search players by name", color = textSecondary) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = accent, unfocusedBorderColor = border,
                        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                        cursorColor = accent,
                        focusedPlaceholderColor = textSecondary, unfocusedPlaceholderColor = textSecondary,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Filter pills
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One pill per FilterMode entry, in declaration order. The pill is selected
                    // when its mode equals vm.filter, so exactly one is highlighted.
                    items(FilterMode.entries) { mode ->
                        FilterChipView(
                            label = mode.label,
                            selected = vm.filter == mode,
                            onClick = { vm.filter = mode },
                        )
                    }
                }
            }

            // The item is added only when a message exists, so a null message leaves no empty gap
            // in the list.
            vm.message?.let {
                item { Text(it, color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }

            // With three visible players, this shows the current filter's header followed by "—
            // 3".
            item {
                Text(
                    "${vm.filter.header} — ${visible.size}",
                    color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            when {
                // Branch order matters. The spinner and the error state replace the list only when
                // no players are loaded yet, so a failed or slow reload keeps showing existing
                // rows. The fallback to an empty string is needed because vm.error is read again
                // and cannot be smart-cast.
                vm.loading && vm.players.isEmpty() -> item { LoadingView() }
                vm.error != null && vm.players.isEmpty() -> item {
                    EmptyState("Couldn't load players", vm.error ?: "")
                }
                // This case also covers players that are loaded but all removed by the search or
                // filter.
                visible.isEmpty() -> item { EmptyState("No players found", "") }
                else -> items(visible, key = { it.playerId }) { stat ->
                    PlayerCard(
                        stat = stat,
                        model = vm,
                        onOpenMatch = onOpenMatch,
                        onOpenProfile = onOpenProfile,
                    )
                }
            }
        }
    }

    // Placed outside the refresh box so the modal sheet overlays the whole screen. let captures
    // the current target for the sheet.
    vm.stakeTarget?.let { target -> StakeSheet(model = vm, stat = target) }
}

@Composable
private fun StatsBanner(online: Int, available: Int) {
    // Shows the online and ready counts side by side, separated by a thin divider.
    AppCard {
        // The IntrinsicSize.Min height lets the divider's fillMaxHeight match the taller column
        // instead of stretching to all available height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both columns have weight 1f, so they split the width equally around the 1.dp
            // divider.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "$online",
                        color = accent, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier.size(8.dp).clip(CircleShape)
                            .background(OnlineGreen),
                    )
                }
                Text("Online", color = textSecondary, fontSize = 11.sp)
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(border))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "$available",
                    color = accent, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                )
                Text("Ready to Play", color = textSecondary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Draws a pill-shaped toggle. The accent colours and bold text show when selected is true.
 */
@Composable
internal fun FilterChipView(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 50 percent corner radius turns any size into a full pill.
    val shape = RoundedCornerShape(50)
    // Clip comes before background and clickable so the fill and ripple follow the pill shape.
    // Padding comes last, so the padded area is also tappable.
    Text(
        text = label,
        color = if (selected) accent else textSecondary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) accentSoft else Color.Transparent)
            .border(1.dp, if (selected) accent else border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * Shows one player row with identity, rating, win count and an action. Only the left block opens
 * the profile.
 */
@Composable
internal fun PlayerCard(
    stat: PlayerStat,
    model: FindOpponentViewModel,
    onOpenMatch: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted inner row takes the space left over by the wins column and the action.
        // Tapping there opens the profile, while the action button handles its own clicks.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onOpenProfile(stat.playerId) },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(stat.name, 44.dp)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // isOnline is nullable, and null is treated as offline, so no dot is shown.
                    if (stat.isOnline == true) {
                        Box(
                            Modifier.size(8.dp).clip(CircleShape)
                                .background(OnlineGreen),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    val flag = countryFlag(stat.country)
                    // When countryFlag returns an empty string, both the flag and its spacer are
                    // skipped.
                    if (flag.isNotEmpty()) {
                        Text(flag, fontSize = 14.sp)
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        stat.name,
                        color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // A count of zero shows a placeholder instead of a meaningless 0.0 average. A
                // rating of 4.25 with 8 ratings renders as "★ 4.3 (8 reviews)". format uses the
                // default locale, so the decimal separator can be a comma.
                if (stat.ratings > 0) {
                    Text(
                        "★ ${"%.1f".format(stat.rating)} (${stat.ratings} reviews)",
                        color = textSecondary, fontSize = 13.sp,
                    )
                } else {
                    Text("No ratings yet", color = textSecondary, fontSize = 13.sp)
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "${stat.winCount}",
                color = accent, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
            )
            Text("Wins", color = textSecondary, fontSize = 11.sp)
        }
        PlayerAction(stat, model, onOpenMatch)
    }
}

@Composable
private fun PlayerAction(
    stat: PlayerStat,
    model: FindOpponentViewModel,
    onOpenMatch: (String) -> Unit,
) {
    // Both maps are keyed by player id. The stored string is what onOpenMatch receives.
    val active = model.myActive[stat.playerId]
    val accepted = model.accepted[stat.playerId]
    // Precedence runs as follows: your own active match with this player, then the player being
    // busy in another match, then an accepted challenge, then a pending one, and otherwise a fresh
    // Challenge. So an active match hides any accepted or pending state.
    when {
        active != null -> PillButton("Enter Match", { onOpenMatch(active) })
        stat.inActiveMatch == true -> Text(
            "In a match",
            color = textSecondary, fontSize = 12.sp,
            modifier = Modifier
                .border(1.dp, border, RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        accepted != null -> Column(horizontalAlignment = Alignment.End) {
            PillButton("Enter Match", { onOpenMatch(accepted) })
            Text("Accepted", color = accent, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // An empty click handler makes the outlined pill inert while the challenge awaits a reply.
        stat.playerId in model.pending -> PillButton("Challenged", {}, filled = false)
        else -> PillButton("Challenge", { model.openStake(stat) })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StakeSheet(model: FindOpponentViewModel, stat: PlayerStat) {
    // Skipping the partial state opens the sheet fully, so the field and button are visible at
    // once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = model::closeStake,
        sheetState = sheetState,
        containerColor = surface,
    ) {
        // Navigation-bar and IME padding keep the send button above the system bar and the
        // keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Challenge ${stat.name}", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            LabeledField(
                label = "Stake (coins)",
                value = model.stakeInput,
                onValueChange = { v -> model.stakeInput = v.filter { it.isDigit() } },
                keyboardType = KeyboardType.Number,
            )
            // "%,d" adds locale grouping separators, for example 1000 becomes "1,000" in an
            // English locale.
            Text("Minimum stake: ${"%,d".format(model.minStake)} coins", color = textSecondary, fontSize = 13.sp)
            model.stakeError?.let { Text(it, color = danger, fontSize = 14.sp) }
            // The button is disabled while sending so repeated taps cannot send a second challenge
            // before the first completes.
            PrimaryButton(
                text = if (model.sending) "Sending..." else "Send Challenge",
                enabled = !model.sending,
                onClick = { model.confirmChallenge() },
            )
        }
    }
}
