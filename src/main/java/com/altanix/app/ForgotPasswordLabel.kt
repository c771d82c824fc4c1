/*
 * Supplies the "Forgot password?" text as a reusable RowScope content lambda, drawn in lightBlue
 * at 13 sp.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val ForgotPasswordLabel: @Composable RowScope.() -> Unit = {
  Text("Forgot password?", color = LightBlue, fontSize = 13.sp)
}
