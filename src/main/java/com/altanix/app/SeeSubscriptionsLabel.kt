/*
 * Row content lambda showing the starred "See subscriptions" text in light blue.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val SeeSubscriptionsLabel: @Composable RowScope.() -> Unit = { Text("⭐ See subscriptions", color = LightBlue) }
