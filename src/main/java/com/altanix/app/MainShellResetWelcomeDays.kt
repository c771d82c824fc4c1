/*
 * Parameterless callback that resets the welcome-days count kept by VpnManager to zero.
 */
package com.altanix.app

internal object MainShellResetWelcomeDays : () -> Unit {
    override fun invoke() {
        VpnManager.setWelcomeDays(0)
    }
}
