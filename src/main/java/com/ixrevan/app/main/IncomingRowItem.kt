/*
 * Renders the incoming row at a given index inside an AppCard. It passes that row, its busy flag,
 * the view model and both navigation callbacks to the card content.
 */
package com.ixrevan.app.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixrevan.app.data.IncomingRow
import com.ixrevan.app.ui.AppCard

internal class IncomingRowItem(
    private val items: List<IncomingRow>,
    private val vm: ChallengesViewModel,
    private val onOpenProfile: (String) -> Unit,
    private val onOpenMatch: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val row = items[index]
        // Busy holds only while the view model's busyId equals this row's id.
        val busy = vm.busyId == row.id
        AppCard {
            IncomingRowCardContent(
                row = row,
                onOpenMatch = onOpenMatch,
                busy = busy,
                vm = vm,
                onOpenProfile = onOpenProfile
            )
        }
    }
}
