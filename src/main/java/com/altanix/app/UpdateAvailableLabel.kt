/*
 * Plain composable lambda, not row-scoped, showing "Update available" in the text color.
 */
package com.altanix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val UpdateAvailableLabel: @Composable () -> Unit = { Text("Update available", color = TextC) }
