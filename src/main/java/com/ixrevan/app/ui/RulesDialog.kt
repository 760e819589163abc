/*
 * Shows a full-screen, opaque dialog with a title row holding a close link and a scrolling list
 * beneath it. The list starts with a "Modes" heading, then one heading-and-body block for each
 * entry of GAME_RULES, then a fixed block of usage and feature text. Closing by the link or by a
 * system dismiss such as back goes through the single onClose callback, so the caller decides
 * whether the dialog stays shown.
 */
package com.ixrevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixrevan.app.data.GAME_RULES

/**
 * The "how to play" guide: a full-screen dialog listing the game modes
 * and how the app is used.
 */
@Composable
fun RulesDialog(onClose: () -> Unit) {
    // The dialog stays on screen while this composable is in composition, so onClose must remove
    // it from the caller's state. Turning off the platform default width lets the surface below
    // fill the whole screen instead of a narrow centred card.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The background is a fixed near-black green rather than the bg or surface palette values,
        // and it is opaque, so nothing behind the dialog shows through.
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF050A07)) {
            // Because the dialog covers the whole screen, systemBarsPadding keeps the header and
            // list out from under the status and navigation bars.
            Column(
                modifier = Modifier
                    .systemBarsPadding()
                    .padding(horizontal = 20.dp),
            ) {
                // SpaceBetween puts the title at the left edge and the close link at the right.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("How to play", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    LinkText("Close", onClose)
                }
                // weight(1f) gives the list only the height left under the header, so it scrolls
                // within that space, with items spaced 16dp apart.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    item {
                        Text("Modes", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    // One entry per game mode
                    items(GAME_RULES.size) { index ->
                        val rule = GAME_RULES[index]
                        // Items are created by index over GAME_RULES.size, so an empty list leaves
                        // only the Modes heading before the usage block.
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(rule.heading, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(rule.body, color = textSecondary, fontSize = 13.sp)
                        }
                    }
                    // The whole usage and features section is one lazy item, so its lines share an
                    // 8dp gap instead of the list's 16dp and scroll as a single block.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("How to use the app", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text("You tap who pots and who misses each red, colour and foul — the app runs the scoring. On the table view you tap the ball rather than the score button.", color = textSecondary, fontSize = 13.sp)
                            Text("A colour you tap moves onto the waiting red, ready to take next.", color = textSecondary, fontSize = 13.sp)
                            Text("Long-press Undo to rewind several steps back through your shots. Undo steps back too if you slip or the cue ball strikes a wrong ball. Redo replays them.", color = textSecondary, fontSize = 13.sp)
                            Text("Long-press Red or Colour for the multiple-red arithmetic helper: reds stack up, and once the real colour is down the whole clear prices off automatically.", color = textSecondary, fontSize = 13.sp)
                            Text("Tap the Snooker dot / Free-ball dot to set or clear a snooker or free ball. Restart sets a fresh rack of the same balls — take one off or add one first to change the colour set.", color = textSecondary, fontSize = 13.sp)
                            Text("Features", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text("Switch between Table view and Classic view.", color = textSecondary, fontSize = 13.sp)
                            Text("An orange dot marks a ball the striker is snookered on; the next red goes black.", color = textSecondary, fontSize = 13.sp)
                            Text("Keeps score, clearances, safety if you miss the brown, balls remaining, and match length.", color = textSecondary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
