/*
 * Composable lambda that shows the fixed welcome title in textC.
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WelcomeTitle: @Composable () -> Unit = {
  Text("Welcome to Yeo VPN", color = TextC)
}
