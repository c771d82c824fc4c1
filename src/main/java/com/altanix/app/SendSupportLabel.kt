/*
 * RowScope content lambda for the support label, left in Text's default color.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SendSupportLabel: @Composable RowScope.() -> Unit = {
  Text("Send my problem to support")
}
