/*
 * Text change handler that stores the report note in the model.
 */
package com.altanix.app

class ReportNoteChanged(
    private val m: UpgradeModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // take(300) trims longer input: 350 characters become the first 300.
        m.reportNote = text.take(300)
    }
}
