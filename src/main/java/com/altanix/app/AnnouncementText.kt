/*
 * Shows whatever AppCfg.announcementText holds at composition time, in the muted color.
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AnnouncementText: @Composable () -> Unit = {
  Text(AppCfg.announcementText, color = Muted)
}
