package com.altanix.app

import org.amnezia.awg.backend.Tunnel

// Disconnect-path tunnel teardown: no catch of our own — the call site's
// try/catch swallows failures.
internal suspend fun tearDownTunnelForDisconnect() =
    VpnManager.backend.setState(VpnManager.tunnel, Tunnel.State.DOWN, null)
