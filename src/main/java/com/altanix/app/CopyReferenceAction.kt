/*
 * Click handler that copies a payment order's reference string to the clipboard.
 */
package com.altanix.app

import android.content.Context

class CopyReferenceAction(
    private val ctx: Context,
    private val o: PayOrder,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(ctx, o.reference)
    }
}
