/*
 * Renders one player's public profile: a header bar, then a loading, not-found, error or content
 * view chosen from the state of a per-player view model. The content is a lazy column with the
 * avatar and country, a stats card, two toggle chips and the match and review cards. The chips
 * drive one remembered tab value that decides which of the two cards are emitted. The private
 * composables below only lay out the values they are handed and report taps on opponent or rater
 * names through onOpenProfile, so opening another profile is left to the caller.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixrevan.app.data.COUNTRIES
import com.ixrevan.app.data.PublicMatch
import com.ixrevan.app.data.PublicReview
import com.ixrevan.app.data.countryFlag
import com.ixrevan.app.ui.AppCard
import com.ixrevan.app.ui.Avatar
import com.ixrevan.app.ui.EmptyState
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.accentSoft
import com.ixrevan.app.ui.border
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary
import com.ixrevan.app.ui.timeAgoText

import java.time.Duration
import java.time.OffsetDateTime

/**
 * Player profile: avatar, country, performance overview, matches and reviews.
 */

private val WinGreen = Color(0xFF22C55E)
/**
 * Loss colour, shared by the losses stat chip and by each lost match's icon and score in MatchRow.
 */
private val LossRed = Color(0xFFEF4444)

@Composable
fun PlayerProfileScreen(
    playerId: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // Keying the view model by player id gives each profile its own instance in the current view
    // model store, so opening an opponent's profile from here does not reuse this player's loaded
    // state.
    val model: PlayerProfileViewModel = viewModel(key = "profile-$playerId")
    // The effect restarts whenever playerId changes, so a different id for the same screen
    // triggers a fresh load without force.
    LaunchedEffect(playerId) { model.load(playerId) }
    val state = model.state
    // Starts at ALL, which shows both the matches and reviews cards. It is held only by remember,
    // so it lives as long as this composition does.
    var selectedTab by remember { mutableStateOf(ProfileTab.ALL) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
            }
            // The branch order matters: while loading the title is blank even if older fields are
            // present, a missing player gets a generic title, and only otherwise is the username
            // shown.
            Text(
                text = when {
                    state.loading -> ""
                    state.notFound -> "Player"
                    else -> state.username
                },
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer takes up the same 48dp as the back button on the left, so the weighted
            // title stays centred on the screen rather than in the space left after the button.
            Spacer(Modifier.width(48.dp))
        }

        when {
            state.loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = accent) }

            state.notFound -> EmptyState(
                title = "Player not found",
                message = "This profile doesn't exist any more.",
            )

            state.error != null -> Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                EmptyState(title = "Couldn't load profile", message = state.error)
                PrimaryButton(
                    text = "Try again",
                    enabled = true,
                    onClick = { model.load(playerId, force = true) },
                    modifier = Modifier.padding(horizontal = 48.dp),
                )
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Avatar(state.username, size = 84.dp)
                        // The country row appears only when countryFlag returns a non-empty
                        // string, so no flag means no name either.
                        val flag = countryFlag(state.country)
                        if (flag.isNotEmpty()) {
                            // The display name comes from the COUNTRIES entry whose code matches.
                            // If there is no match it falls back to the raw country value, or to
                            // an empty string when that is null.
                            val countryName = COUNTRIES
                                .firstOrNull { it.code == state.country }?.name
                                ?: state.country.orEmpty()
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(flag, fontSize = 22.sp)
                                Spacer(Modifier.width(6.dp))
                                Text(countryName, color = textSecondary, fontSize = 14.sp)
                            }
                        }
                    }
                }

                item {
                    AppCard {
                        SectionTitle("Performance overview")
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            StatChip(
                                label = "Wins",
                                value = state.wins.toString(),
                                color = WinGreen,
                                icon = Icons.Filled.EmojiEvents,
                                modifier = Modifier.weight(1f),
                            )
                            StatChip(
                                label = "Losses",
                                value = state.losses.toString(),
                                color = LossRed,
                                icon = Icons.Filled.Cancel,
                                modifier = Modifier.weight(1f),
                            )
                            // With no ratings a dash is shown whatever avgRating holds. Otherwise
                            // it is formatted to one decimal with the default locale, e.g. 3.666
                            // becomes "3.7", or "3,7" under a locale that uses a decimal comma.
                            StatChip(
                                label = "Rating",
                                value = if (state.ratingCount > 0) "%.1f".format(state.avgRating) else "—",
                                color = accent,
                                icon = Icons.Filled.Star,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        if (state.ratingCount == 0) {
                            Text(
                                "No ratings yet.",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 10.dp),
                                color = textSecondary,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each chip toggles. From ALL, tapping Matches selects MATCHES and hides
                        // reviews. Tapping Matches again goes back to ALL. Tapping Reviews while
                        // on MATCHES switches straight to REVIEWS, so at most one chip is
                        // highlighted at a time.
                        TabChip(
                            label = "Matches",
                            selected = selectedTab == ProfileTab.MATCHES,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                selectedTab =
                                    if (selectedTab == ProfileTab.MATCHES) ProfileTab.ALL else ProfileTab.MATCHES
                            },
                        )
                        TabChip(
                            label = "Reviews",
                            selected = selectedTab == ProfileTab.REVIEWS,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                selectedTab =
                                    if (selectedTab == ProfileTab.REVIEWS) ProfileTab.ALL else ProfileTab.REVIEWS
                            },
                        )
                    }
                }

                // Matches section.
                if (selectedTab == ProfileTab.ALL || selectedTab == ProfileTab.MATCHES) {
                    // The whole card, every match row included, is a single lazy item, so the rows
                    // are composed together rather than one by one as they scroll into view.
                    item {
                        AppCard {
                            SectionTitle("Recent matches")
                            if (state.matches.isEmpty()) {
                                Text(
                                    "No completed matches yet.",
                                    color = textSecondary,
                                    fontSize = 14.sp,
                                )
                            }
                            // A divider goes before every row except the first, so three matches
                            // get two dividers and none sits at the card's edges.
                            state.matches.forEachIndexed { index, match ->
                                if (index > 0) HorizontalDivider(color = border)
                                MatchRow(match = match, onOpenProfile = onOpenProfile)
                            }
                        }
                    }
                }

                // Reviews section.
                if (selectedTab == ProfileTab.ALL || selectedTab == ProfileTab.REVIEWS) {
                    item {
                        AppCard {
                            SectionTitle("Reviews")
                            if (state.reviews.isEmpty()) {
                                Text(
                                    "No reviews yet.",
                                    color = textSecondary,
                                    fontSize = 14.sp,
                                )
                            }
                            // Same divider rule as the matches card: separators only between
                            // consecutive reviews.
                            state.reviews.forEachIndexed { index, review ->
                                if (index > 0) HorizontalDivider(color = border)
                                ReviewRow(review = review, onOpenProfile = onOpenProfile)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(label: String) {
    // The label is upper-cased for display, so callers pass it in normal case.
    Text(
        text = label.uppercase(),
        modifier = Modifier.padding(bottom = 12.dp),
        color = textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

/**
 * One cell of the stats row. The caller's modifier, which carries the weight that splits the row
 * evenly, is applied before the clip and background.
 */
@Composable
private fun StatChip(
    label: String,
    value: String,
    color: Color,
    icon: ImageVector,
    modifier: Modifier,
) {
    // The order of modifiers matters: clipping first gives the soft background rounded corners,
    // and the padding comes after the background so the tinted area includes it.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(accentSoft)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = textSecondary, fontSize = 11.sp)
    }
}

/**
 * A toggle chip whose only state is the selected flag passed in. Tapping it just calls onClick,
 * and the caller decides the new selection.
 */
@Composable
private fun TabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Clipping comes before clickable, so the touch ripple is bounded by the same rounded shape
    // that the border is drawn with. When selected, the chip is filled and bordered with accent
    // and its text turns white. Otherwise it is transparent with the border colour.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) accent else Color.Transparent)
            .border(1.dp, if (selected) accent else border, shape)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * One finished match, coloured and iconed by match.won. The weighted middle row takes the spare
 * width, so the score column stays pinned to the right edge.
 */
@Composable
private fun MatchRow(match: PublicMatch, onOpenProfile: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            if (match.won) Icons.Filled.EmojiEvents else Icons.Filled.Cancel,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (match.won) WinGreen else LossRed,
        )
        Row(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                if (match.won) "Won vs " else "Lost vs ",
                color = textPrimary,
                fontSize = 15.sp,
            )
            // Only the opponent's name is tappable, and it opens their profile by opponentId. It
            // is limited to one line with an ellipsis so a long name cannot push the score column
            // off screen.
            Text(
                text = match.opponentName,
                modifier = Modifier.clickable { onOpenProfile(match.opponentId) },
                color = accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The scores are copied into locals so the null check below can smart-cast them. If
            // either is null the score line is skipped and only the relative time is shown.
            val myScore = match.myScore
            val oppScore = match.oppScore
            if (myScore != null && oppScore != null) {
                // The score is shown as own score first, e.g. "3 – 1", in the same win or loss
                // colour as the icon.
                Text(
                    "$myScore – $oppScore",
                    color = if (match.won) WinGreen else LossRed,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Text(timeAgoText(match.endedAt), color = textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * One review: a star row with its age, an optional quoted comment, then the rater's name, which
 * opens the rater's profile when tapped.
 */
@Composable
private fun ReviewRow(review: PublicReview, onOpenProfile: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = Modifier.weight(1f)) {
                // Always draws five icons, and icon i is filled when i is at most review.stars.
                // For example, stars = 3 gives three filled stars and two outlines. A value of 0
                // or less leaves all five outlined, and anything above 5 fills all five.
                for (i in 1..5) {
                    Icon(
                        if (i <= review.stars) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (i <= review.stars) accent else border,
                    )
                }
            }
            Text(timeAgoText(review.createdAt), color = textSecondary, fontSize = 12.sp)
        }
        // The comment is copied into a local so the null-or-blank check smart-casts it. Null,
        // empty and whitespace-only comments all skip the quoted line.
        val comment = review.comment
        if (!comment.isNullOrBlank()) {
            Text(
                text = "\"$comment\"",
                modifier = Modifier.padding(top = 6.dp),
                color = textPrimary,
                fontSize = 14.sp,
                fontStyle = FontStyle.Italic,
            )
        }
        Row(modifier = Modifier.padding(top = 4.dp)) {
            Text("— ", color = textSecondary, fontSize = 13.sp)
            // The dash and the name are separate Texts so that only the name itself is tappable.
            Text(
                review.raterName,
                modifier = Modifier.clickable { onOpenProfile(review.raterId) },
                color = textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
