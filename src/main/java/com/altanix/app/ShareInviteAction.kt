/*
 * Click handler that opens the system share sheet with the invite as plain text.
 */
package com.altanix.app

import android.content.Context
import android.content.Intent

class ShareInviteAction(
    private val invite: String,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, invite)
        }
        // Wrapping the intent in a chooser shows the app picker each time rather than a remembered
        // default.
        ctx.startActivity(Intent.createChooser(i, "Share Yeo VPN"))
    }
}
