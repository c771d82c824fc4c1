/*
 * RowScope content slot that shows "Great" in lightBlue, which GreatButton passes as TextButton
 * content.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val GreatLabel: @Composable RowScope.() -> Unit = {
  Text("Great", color = LightBlue)
}
