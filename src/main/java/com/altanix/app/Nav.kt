/*
 * Holds the selected tab index as Compose state, so setting tab from any screen recomposes every
 * composable that reads it.
 */
package com.altanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Shared navigation state so any screen can switch tabs programmatically.
object Nav {
    var tab by mutableStateOf(0) // index of the selected tab
}

fun Nav.setTab(i: Int) { tab = i }
