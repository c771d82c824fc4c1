/*
 * RowScope content lambda that renders "Close" in lightBlue at the default text size.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CloseLabel: @Composable RowScope.() -> Unit = {
  Text("Close", color = LightBlue)
}
