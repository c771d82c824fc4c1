/*
 * Composable button label that reads the shared copied flag, so it recomposes to "Copied!" once
 * the invite has been copied.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CopyButtonLabel(
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (copied.value) "Copied!" else "Copy message", color = TextC)
    }
}
