package com.altanix.app

import org.amnezia.awg.backend.Tunnel

// Tear the app-level WireGuard tunnel down.
internal suspend fun tearDownTunnel() =
    VpnManager.backend.setState(VpnManager.tunnel, Tunnel.State.DOWN, null)
