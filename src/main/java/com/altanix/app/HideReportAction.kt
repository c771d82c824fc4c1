/*
 * Click handler that hides the report form by clearing the model's showReport flag.
 */
package com.altanix.app

class HideReportAction(
    private val m: UpgradeModel,
) : () -> Unit {
    override fun invoke() {
        m.showReport = false
    }
}
