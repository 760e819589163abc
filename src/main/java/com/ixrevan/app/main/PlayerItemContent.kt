package com.ixrevan.app.main

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.ixrevan.app.data.PlayerStat

/**
 * Adds one list item per [PlayerStat], each rendered as a [PlayerCard].
 */
internal fun LazyListScope.playerItems(
    players: List<PlayerStat>,
    vm: FindOpponentViewModel,
    onOpenMatch: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // No key is passed, so each card is tracked by its position in players; an empty list adds
    // nothing.
    items(players) { player ->
        PlayerCard(player, vm, onOpenMatch, onOpenProfile)
    }
}
