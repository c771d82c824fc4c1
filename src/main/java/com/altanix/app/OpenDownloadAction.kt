/*
 * Click handler that opens the download page in a browser, then runs the close callback.
 */
package com.altanix.app

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenDownloadAction(
    private val ctx: Context,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/downloads/get.html")),
            )
        } catch (_: Exception) {}
        // onClose runs whether or not the page opened.
        onClose()
    }
}
