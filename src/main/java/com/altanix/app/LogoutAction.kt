/*
 * Stateless click handler that logs out through VpnManager.
 */
package com.altanix.app

object LogoutAction : () -> Unit {
    override fun invoke() = VpnManager.logout()
}
