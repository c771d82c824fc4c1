/*
 * Row content lambda showing "Choose" in semi-bold; with no color set, Text uses the surrounding
 * content color.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

val ChooseLabel: @Composable RowScope.() -> Unit = { Text("Choose", fontWeight = FontWeight.SemiBold) }
