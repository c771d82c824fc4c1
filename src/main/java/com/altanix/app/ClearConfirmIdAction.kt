/*
 * Click handler that cancels a pending confirmation by clearing the stored id.
 */
package com.altanix.app

import androidx.compose.runtime.MutableState

class ClearConfirmIdAction(
    private val confirmId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        confirmId.value = null
    }
}
