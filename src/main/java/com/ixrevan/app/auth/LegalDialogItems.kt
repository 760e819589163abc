/*
 * Supplies the first and last items of the legal dialog's lazy list. The two composable lambdas
 * live in mutable vars, and LegalHeader and LegalFooter just invoke them with the current
 * LazyItemScope. Replacing a var therefore changes what every later call renders.
 */
package com.ixrevan.app.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrevan.app.ui.textSecondary

internal object LegalDialogItems {
    @JvmField
    var lastUpdated: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Text(
            text = "Last updated: October 15, 2026",
            modifier = Modifier.padding(top = 8.dp),
            color = textSecondary,
            fontSize = 12.sp
        )
    }

    @JvmField
    var bottomSpace: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(modifier = Modifier.height(32.dp))
    }
}

/** The legal dialog's first item: the documents' date. */
@Composable
internal fun LazyItemScope.LegalHeader() = LegalDialogItems.lastUpdated(this)

/** The legal dialog's last item: space under the text. */
@Composable
internal fun LazyItemScope.LegalFooter() = LegalDialogItems.bottomSpace(this)
