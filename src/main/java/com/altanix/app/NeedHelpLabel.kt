/*
 * Reusable RowScope content lambda that shows "Need help?" in lightBlue at 13 sp.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val NeedHelpLabel: @Composable RowScope.() -> Unit = {
  Text("Need help?", color = LightBlue, fontSize = 13.sp)
}
