package com.ixrevan.app.main

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Adds one list item per [FilterMode], each rendered as a [FilterChipView]
 * that shows whether the mode is selected and selects it on click.
 */
internal fun LazyListScope.filterModeItems(
    modes: List<FilterMode>,
    vm: FindOpponentViewModel,
) {
    // The selected state is recomputed from vm.filter, so the highlighted chip follows whatever
    // setFilter last stored.
    items(modes) { mode ->
        FilterChipView(
            mode.label,
            vm.filter == mode,
            {
                vm.filter = mode
            },
        )
    }
}
