/*
 * Composable lambda that shows the fixed app title string in textC.
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AppTitle: @Composable () -> Unit = {
  Text("Yeo VPN", color = TextC)
}
