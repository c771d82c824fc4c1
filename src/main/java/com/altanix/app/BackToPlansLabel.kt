/*
 * Row content lambda showing the "< Back to plans" text in light blue.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val BackToPlansLabel: @Composable RowScope.() -> Unit = { Text("< Back to plans", color = LightBlue) }
