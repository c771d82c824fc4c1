/*
 * Row content lambda showing the "Check for updates" text in light blue.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val CheckForUpdatesLabel: @Composable RowScope.() -> Unit = { Text("Check for updates", color = LightBlue) }
