/*
 * Click handler that sends the upgrade model's report, handing it the application context rather
 * than the screen's.
 */
package com.altanix.app

import android.content.Context

class SendReportAction(
    private val m: UpgradeModel,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        m.sendReport(ctx.applicationContext)
    }
}
