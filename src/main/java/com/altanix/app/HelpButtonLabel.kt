/*
 * RowScope content lambda that shows "Help" in lightBlue, unlike HelpTitle, which uses textC.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HelpButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Help", color = LightBlue)
}
