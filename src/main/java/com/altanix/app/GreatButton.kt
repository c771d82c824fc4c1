/*
 * TextButton labelled by GreatLabel whose click runs ResetWelcomeDaysAction, setting welcomeDays
 * to 0.
 */
package com.altanix.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal val GreatButton: @Composable () -> Unit = {
  TextButton(ResetWelcomeDaysAction, content = GreatLabel)
}
