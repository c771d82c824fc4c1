/*
 * Row content lambda showing the "Continue with Google" text in the standard text color.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ContinueWithGoogleLabel: @Composable RowScope.() -> Unit = { Text("G   Continue with Google", color = TextC) }
