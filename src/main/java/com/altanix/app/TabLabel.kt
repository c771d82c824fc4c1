/*
 * A bottom navigation tab's label: the second string of its (icon, name) pair, as small 11 sp text.
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class TabLabel(
    private val pair: Pair<String, String>,
) {
    @Composable
    operator fun invoke() {
        Text(pair.second, fontSize = 11.sp)
    }
}
