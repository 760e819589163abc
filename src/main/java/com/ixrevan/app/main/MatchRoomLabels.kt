package com.ixrevan.app.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.danger
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary

// Texts and icons of the match room's buttons and dialogs.

@Composable
internal fun BackIcon() = Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)

@Composable
internal fun RematchLabel() = Text("Request rematch", color = accent, fontWeight = FontWeight.SemiBold)

@Composable
internal fun CopyLabel() = Text("Copy", color = accent)

@Composable
internal fun CloseLabel() = Text("Close", color = textSecondary)

@Composable
internal fun DebugTitle() = Text("Game log", color = textPrimary)

@Composable
internal fun ForfeitLabel() = Text("Forfeit", color = danger, fontWeight = FontWeight.Bold)

@Composable
internal fun CancelLabel() = Text("Cancel", color = textSecondary)

@Composable
internal fun ForfeitTitle() = Text("Forfeit this match?", color = textPrimary)

@Composable
internal fun ForfeitText() = Text("Your opponent wins the match and the stake.", color = textSecondary)

@Composable
internal fun RatingPlaceholder() = Text("Add a comment (optional)")
