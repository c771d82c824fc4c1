/*
 * Row content lambda showing the starred premium, unlimited-time offer in light blue.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val GoPremiumLabel: @Composable RowScope.() -> Unit = { Text("⭐ Go Premium - unlimited time", color = LightBlue) }
