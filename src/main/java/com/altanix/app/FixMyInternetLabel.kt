/*
 * Row content lambda showing the "Fix my internet" text in light blue.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val FixMyInternetLabel: @Composable RowScope.() -> Unit = { Text("Fix my internet", color = LightBlue) }
