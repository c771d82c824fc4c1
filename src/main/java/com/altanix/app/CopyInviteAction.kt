/*
 * Click handler that copies the invite text to the clipboard.
 */
package com.altanix.app

import android.content.Context
import androidx.compose.runtime.MutableState

class CopyInviteAction(
    private val ctx: Context,
    private val invite: String,
    private val copied: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Setting copied changes the label that CopyButtonLabel shows for the same state.
        copyToClipboard(ctx, invite); copied.value = true
    }
}
