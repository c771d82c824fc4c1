/*
 * Click handler that launches an update check in the supplied coroutine scope.
 */
package com.altanix.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CheckUpdateAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val update: MutableState<UpdateInfo?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val u = checkUpdate(ctx)
            // A non-null result goes into the shared state for the UI; null means no update, so
            // only a message is shown.
            if (u != null) update.value = u else VpnManager.say("You have the latest version.")
        }
    }
}
