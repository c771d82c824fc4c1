/*
 * Plain composable lambda that shows "Help" in textC, with no RowScope receiver.
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HelpTitle: @Composable () -> Unit = {
  Text("Help", color = TextC)
}
