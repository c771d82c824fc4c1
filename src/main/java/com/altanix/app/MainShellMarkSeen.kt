/*
 * Callback that keeps the announcement-seen marker in both SharedPreferences and Compose state.
 */
package com.altanix.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Stores the current announcement id as seen and updates the UI state with it. */
internal class MainShellMarkSeen(
    private val seenPrefs: SharedPreferences,
    private val seenId: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // apply() saves asynchronously; the state write below triggers recomposition at once.
        seenPrefs.edit().putInt("ann_seen", AppCfg.announcementId).apply()
        seenId.value = AppCfg.announcementId
    }
}
