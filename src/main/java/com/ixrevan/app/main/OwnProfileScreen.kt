package com.ixrevan.app.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixrevan.app.data.Supa
import com.ixrevan.app.ui.AppCard
import com.ixrevan.app.ui.Avatar
import com.ixrevan.app.ui.LabeledField
import com.ixrevan.app.ui.LinkText
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.ScreenTitle
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.danger
import com.ixrevan.app.ui.formatCoins
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/** Profile tab: my name (editable), balance, record, activity and reviews, and sign-out. */
@Composable
fun OwnProfileScreen(
    onOpenWallet: () -> Unit,
    onOpenMatchHistory: () -> Unit,
    onOpenPlayer: (String) -> Unit,
) {
    val uid = Supa.client.auth.currentUserOrNull()?.id.orEmpty()
    val vm: OwnProfileViewModel = viewModel(key = "own-$uid")
    LaunchedEffect(uid) { vm.load() }
    val scope = rememberCoroutineScope()

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenTitle("Profile") }
        item {
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Avatar(vm.username.ifEmpty { "?" }, 56.dp)
                    Column(Modifier.weight(1f)) {
                        Text(vm.username, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("🪙 ${vm.balance?.let { formatCoins(it) } ?: "..."} coins", color = accent, fontSize = 14.sp)
                    }
                    if (!vm.editing) LinkText("Edit", { vm.openEdit() })
                }
                if (vm.editing) {
                    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        LabeledField("Username", vm.usernameInput, { vm.usernameInput = it })
                        vm.usernameError?.let { Text(it, color = danger, fontSize = 14.sp) }
                        PrimaryButton(if (vm.saving) "Saving..." else "Save", !vm.saving, { vm.saveUsername() })
                        LinkText("Cancel", { vm.closeEdit() })
                    }
                }
            }
        }
        item {
            AppCard {
                Text(
                    "Wins ${vm.wins}  ·  Losses ${vm.losses}  ·  ★ ${"%.1f".format(vm.avgRating)} (${vm.ratingCount})",
                    color = textPrimary, fontSize = 15.sp,
                )
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PrimaryButton("Wallet", true, onOpenWallet, Modifier.weight(1f))
                PrimaryButton("Match history", true, onOpenMatchHistory, Modifier.weight(1f))
            }
        }
        item { Section("Activity") }
        items(vm.activity) { a ->
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text(a.label, color = if (a.kind == "loss") danger else textPrimary, fontSize = 15.sp)
                    Text(a.sub, color = textSecondary, fontSize = 13.sp)
                }
                Text(a.time, color = textSecondary, fontSize = 12.sp)
            }
        }
        item { Section("Reviews") }
        if (vm.reviews.isEmpty()) item { Text("No reviews yet", color = textSecondary, fontSize = 14.sp) }
        items(vm.reviews) { r ->
            Column {
                Text("★".repeat(r.stars) + (r.comment?.let { "  \"$it\"" } ?: ""), color = textPrimary, fontSize = 14.sp)
                Text("— ${r.raterName}", color = textSecondary, fontSize = 13.sp, modifier = Modifier.clickable { onOpenPlayer(r.raterId) })
            }
        }
        item {
            LinkText("Sign out", { scope.launch { runCatching { signOutOwnProfile() } } }, Modifier.padding(vertical = 16.dp))
        }
    }
}
