/*
 * Parses the config text and sets the shared tunnel UP through the backend, returning the state
 * the backend reports.
 */
package com.altanix.app

import java.io.ByteArrayInputStream

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

// Bring the app-level WireGuard tunnel up; on a retry, take it down first and ignore failures.
internal suspend fun bringTunnelUp(attempt: Int, conf: String): Tunnel.State {
    // Only retries (attempt above 0) force the tunnel DOWN first.
    if (attempt > 0) {
        try { VpnManager.backend.setState(VpnManager.tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
    }
    val config = Config.parse(ByteArrayInputStream(conf.toByteArray()))
    return VpnManager.backend.setState(VpnManager.tunnel, Tunnel.State.UP, config)
}
