/*
 * Reads VpnManager.welcomeDays at composition, so a value of 7 yields "received 7 days".
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WelcomeDaysText: @Composable () -> Unit = {
  Text("As a new user you received ${VpnManager.welcomeDays} days of Premium for free. Enjoy unlimited time.", color = Muted)
}
