/*
 * Fixed tunnel description for the AmneziaWG backend: a constant name, unmetered, IPv4 resolution
 * preferred, and state changes ignored.
 */
package com.altanix.app

import org.amnezia.awg.backend.Tunnel

class VpnManagerTunnel : Tunnel {
    override fun getName() = "altanix"
    override fun onStateChange(newState: Tunnel.State) {}
    override fun isMetered(): Boolean? = false
    override fun isIpv4ResolutionPreferred(): Boolean? = true
}
