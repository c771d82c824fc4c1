/*
 * Stored no-argument callback that only delegates to VpnManager.resetTunnel when invoked.
 */
package com.altanix.app

val ResetTunnelAction: () -> Unit = { VpnManager.resetTunnel() }
