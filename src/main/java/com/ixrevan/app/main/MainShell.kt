/*
 * Hosts the signed-in UI: a bottom bar switches among four tab screens, and full-screen overlays
 * for sub-screens, a match room and player profiles are stacked above them. The selected tab and
 * the open match id are saved to SharedPreferences under keys ending in the user id, and are read
 * back when the shell is first composed. Effects keyed on uid ask for notification permission,
 * register for push, send a heartbeat every 30 seconds and listen on a realtime channel for
 * challenge updates. Push taps, realtime updates and the screens' openMatch callbacks all write
 * the same matchId and selected state.
 */
package com.ixrevan.app.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.accentSoft
import com.ixrevan.app.ui.bg
import com.ixrevan.app.ui.surface
import com.ixrevan.app.ui.textSecondary
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.delay

/**
 * The order matters because selected is an index into this list: the push handler and the badge
 * code both treat index 2 as Challenges.
 */
private val tabs = listOf(
    Tab("Live", Icons.Filled.LiveTv),
    Tab("Find Opponent", Icons.Filled.Search),
    Tab("Challenges", Icons.Filled.EmojiEvents),
    Tab("Profile", Icons.Filled.Person),
)

/**
 * Authenticated app shell: a NavigationBar over four tabs, with overlays for sub-screens,
 * the match room and player profiles.
 */
@Composable
fun MainShell() {
    // With no signed-in user this is empty, so the pref keys become like "tab_" and the effects
    // that check for an empty uid do nothing.
    val uid = Supa.client.auth.currentUserOrNull()?.id.orEmpty()
    val context = LocalContext.current
    // Process-death restore, scoped per user
    val prefs = remember { context.getSharedPreferences("ui_state", android.content.Context.MODE_PRIVATE) }
    // The stored index is clamped, so a stale value such as 7 becomes 3 and a negative value
    // becomes 0.
    var selected by remember { mutableIntStateOf(prefs.getInt("tab_$uid", 0).coerceIn(0, tabs.size - 1)) }
    // This also runs on first composition, which writes the restored value back unchanged.
    LaunchedEffect(selected) { prefs.edit().putInt("tab_$uid", selected).apply() }
    // Persist the open match room, but only restore it if it was opened within the last 6 hours.
    var matchId by remember {
        // A match is restored only if it was saved less than 21,600,000 ms ago. A missing
        // timestamp reads as 0, so its age equals the current epoch time and nothing is restored.
        mutableStateOf(
            if (System.currentTimeMillis() - prefs.getLong("match_at_$uid", 0L) < 6 * 3600_000L)
                prefs.getString("match_$uid", null) else null,
        )
    }
    // Each time a room opens the timestamp is written again, so reopening restarts the 6 hour
    // window.
    LaunchedEffect(matchId) {
        // Every branch returns the same Editor, so the single apply commits whichever edit was
        // made. Closing removes only the id and leaves the old timestamp.
        prefs.edit().run {
            if (matchId != null) putString("match_$uid", matchId)
                .putLong("match_at_$uid", System.currentTimeMillis())
            else remove("match_$uid")
        }.apply()
    }
    // Navigation state that isn't worth surviving process death
    var profileStack by remember { mutableStateOf(listOf<String>()) }
    // In both stacks the last element is the one shown. Pushing uses + and popping uses
    // dropLast(1), so the same id or screen can appear more than once.
    var subScreenStack by remember { mutableStateOf(listOf<SubScreen>()) }
    // Kept at shell level so the Challenges badge count stays live
    val challengesModel: ChallengesViewModel = viewModel(key = "challenges-$uid")

    // This is passed to every screen, so opening a match from anywhere replaces the match that was
    // open.
    fun openMatch(id: String) { matchId = id }
    fun openProfile(id: String) { profileStack = profileStack + id }

    // Android 13+ gates notifications behind a runtime permission — ask once on login and
    // (re-)register the device for pushes.
    val notificationPermission =
        androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        ) { /* result ignored */ }
    // This runs once per uid. The permission result is ignored, and push registration goes ahead
    // whether or not the permission is granted.
    LaunchedEffect(uid) {
        if (uid.isEmpty()) return@LaunchedEffect
        // Below API 33 there is no runtime notification permission to request.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        com.ixrevan.app.push.PushRegistration.register()
    }
    // Push tap → where the data payload points
    val pushAction = com.ixrevan.app.push.PushBus.action
    // The action is cleared at the end, so a later run of this effect sees null and returns early
    // instead of applying the same tap again. Unknown types are skipped but still cleared.
    LaunchedEffect(pushAction) {
        val action = pushAction ?: return@LaunchedEffect
        // For example, challenge_accepted with matchId "m1" opens that room, while with a null
        // matchId it jumps to tab 2.
        when (action.type) {
            // Without a match id, land on the Challenges tab
            "challenge_accepted" -> if (action.matchId != null) matchId = action.matchId
                else selected = 2
            "challenge_received" -> selected = 2
            "match_waiting" -> if (action.matchId != null) matchId = action.matchId
        }
        com.ixrevan.app.push.PushBus.action = null
    }

    // Keep the availability heartbeat alive for the whole signed-in session.
    LaunchedEffect(uid) {
        // The loop ends only when the effect is cancelled, which happens at the delay when uid
        // changes or the shell leaves composition. runCatching swallows rpc failures, so one
        // failed call does not stop later heartbeats.
        while (true) {
            runCatching { Supa.client.postgrest.rpc("heartbeat") }
            delay(30_000)
        }
    }

    // This is a State object rather than a delegated var so it can be handed to
    // MatchUpdateCollector. The effect below opens whatever non-empty id lands in it.
    val acceptedMatch = remember { mutableStateOf("") }
    // An empty string means there is nothing to open. Writing the same id twice does not restart
    // the effect.
    LaunchedEffect(acceptedMatch.value) { if (acceptedMatch.value.isNotEmpty()) matchId = acceptedMatch.value }
    // Send a non-challenger player straight into an online match once the challenge is
    // realized, regardless of which tab is showing.
    LaunchedEffect(uid) {
        if (uid.isEmpty()) return@LaunchedEffect
        // A unique channel name per pass
        val channel = Supa.client.realtime.channel(
            "challenger-redirect-$uid-${System.nanoTime()}",
        )
        val challengerSide = MatchUpdateCollector(uid, this, acceptedMatch)
        // The change flow is created before subscribe, because the realtime client needs postgres
        // change listeners to be set up before the channel subscribes.
        val redirects = channel.postgresChangeFlow<
            io.github.jan.supabase.realtime.PostgresAction.Update,
        >(schema = "public") { table = "challenges" }
        try {
            channel.subscribe()
            // Every update goes to challengerSide first, before the filter below is applied.
            redirects.collect { action ->
                challengerSide.emit(action)
                // Records that fail to decode as Challenge are skipped.
                val challenge = runCatching {
                    action.decodeRecord<com.ixrevan.app.data.Challenge>()
                }.getOrNull() ?: return@collect
                // A match opens here only for the non-challenger side of an online challenge that
                // has a match id and a status of accepted or match_realized. A status such as
                // "pending" is ignored.
                if (challenge.challengerId == uid || challenge.format != "online" ||
                    challenge.status !in listOf("accepted", "match_realized") ||
                    challenge.matchId == null
                ) return@collect
                matchId = challenge.matchId
            }
        } finally {
            // The finally block runs when the effect is cancelled. Without NonCancellable, the
            // suspending cleanup would be cancelled at once.
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
                unsubscribeAndRemove(channel)
            }
        }
    }

    // Full-screen overlay over the tabs and the nav bar
    val overlayModifier = Modifier
        .fillMaxSize()
        .background(bg)
        .statusBarsPadding()
        .navigationBarsPadding()

    // Children draw in order, so each later overlay covers the earlier ones: profiles over the
    // match room, over sub-screens, over the tabs.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
        bottomBar = {
            NavigationBar(containerColor = surface) {
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { selected = index },
                        // Challenges tab doubles as the action-needed inbox — surface its count
                        // even while another tab is showing.
                        icon = {
                            if (index == 2 && challengesModel.incoming.isNotEmpty()) {
                                // The count comes from the shell-level model, so it stays current
                                // while any tab is showing.
                                BadgedBox(
                                    badge = { Badge { Text(challengesModel.incoming.size.toString()) } },
                                ) { Icon(tab.icon, tab.label) }
                            } else {
                                Icon(tab.icon, tab.label)
                            }
                        },
                        label = { Text(tab.label, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = accent,
                            selectedTextColor = accent,
                            indicatorColor = accentSoft,
                            unselectedIconColor = textSecondary,
                            unselectedTextColor = textSecondary,
                        ),
                    )
                }
            }
        },
        // Match the screens' `bg` background
        containerColor = bg,
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding).statusBarsPadding()) {
            // The else branch covers index 3, and any other value if selected were set outside the
            // clamped range.
            when (selected) {
                0 -> LiveScreen(
                    vm = viewModel(key = "live-$uid"),
                    onOpenMatch = ::openMatch,
                    onOpenProfile = ::openProfile,
                )
                1 -> FindOpponentScreen(
                    vm = viewModel(key = "find-$uid"),
                    onOpenMatch = ::openMatch,
                    onOpenProfile = ::openProfile,
                )
                2 -> ChallengesScreen(
                    vm = challengesModel,
                    onOpenMatch = ::openMatch,
                    onOpenProfile = ::openProfile,
                )
                else -> OwnProfileScreen(
                    onOpenWallet = { subScreenStack = subScreenStack + SubScreen.WALLET },
                    onOpenMatchHistory = { subScreenStack = subScreenStack + SubScreen.MATCH_HISTORY },
                    onOpenPlayer = ::openProfile,
                )
            }
        }
        }

        if (subScreenStack.isNotEmpty()) {
            // This handler is composed only while the stack is non-empty. The profile BackHandler
            // is composed later, so it takes priority and back pops profiles first.
            BackHandler { subScreenStack = subScreenStack.dropLast(1) }
            Box(overlayModifier) {
                when (subScreenStack.last()) {
                    // The wallet can push TX_HISTORY on top of itself, so back returns from
                    // history to the wallet, not to the tab.
                    SubScreen.WALLET -> WalletScreen(
                        vm = viewModel(key = "wallet-$uid"),
                        onBack = { subScreenStack = subScreenStack.dropLast(1) },
                        onOpenHistory = { subScreenStack = subScreenStack + SubScreen.TX_HISTORY },
                    )
                    SubScreen.TX_HISTORY -> TransactionHistoryScreen(
                        onBack = { subScreenStack = subScreenStack.dropLast(1) },
                    )
                    // Opening a match from history leaves this overlay in the stack underneath the
                    // match room.
                    SubScreen.MATCH_HISTORY -> MatchHistoryScreen(
                        onBack = { subScreenStack = subScreenStack.dropLast(1) },
                        onOpenMatch = ::openMatch,
                    )
                }
            }
        }

        // MatchRoomScreen's onBack just closes the overlay (drops back to the tab); onOpenProfile
        // can push a PlayerProfileScreen on top without closing the room itself.
        matchId?.let { id ->
            Box(overlayModifier) {
                // onClose sets matchId to null, and the effect above then removes the saved id
                // from prefs.
                MatchRoomScreen(
                    matchId = id,
                    onClose = { matchId = null },
                    onOpenProfile = ::openProfile,
                )
            }
        }

        if (profileStack.isNotEmpty()) {
            BackHandler { profileStack = profileStack.dropLast(1) }
            Box(overlayModifier) {
                // This is composed last so it covers the match room. Opening another player from
                // here pushes a new entry, and back returns to the previous one.
                PlayerProfileScreen(
                    playerId = profileStack.last(),
                    onBack = { profileStack = profileStack.dropLast(1) },
                    onOpenProfile = ::openProfile,
                )
            }
        }
    }
}
