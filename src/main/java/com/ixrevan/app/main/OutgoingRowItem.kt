/*
 * Renders the outgoing item at a given index inside an AppCard, passing only the navigation
 * callbacks. Unlike the incoming row, it takes no view model and no busy state.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixrevan.app.data.OutgoingItem
import com.ixrevan.app.ui.AppCard

internal class OutgoingRowItem(
    private val items: List<OutgoingItem>,
    private val onOpenMatch: (String) -> Unit,
    private val onOpenProfile: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        AppCard {
            OutgoingItemCardContent(
                item = item,
                onOpenMatch = onOpenMatch,
                onOpenProfile = onOpenProfile
            )
        }
    }
}
