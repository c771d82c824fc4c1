/*
 * Click handler that clears the chosen server, then switches navigation to the first tab.
 */
package com.altanix.app

object ResetLocationAction : () -> Unit {
    override fun invoke() {
        VpnManager.selectServer(null)
        Nav.setTab(0)
    }
}
