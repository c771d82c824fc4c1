package com.altanix.app

import org.amnezia.awg.backend.Tunnel

// Reset-path tunnel teardown: no catch of our own.
internal suspend fun tearDownTunnelForReset() =
    VpnManager.backend.setState(VpnManager.tunnel, Tunnel.State.DOWN, null)
