/*
 * RowScope content lambda that renders "OK" in lightBlue for use as button content.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OkLabel: @Composable RowScope.() -> Unit = {
  Text("OK", color = LightBlue)
}
