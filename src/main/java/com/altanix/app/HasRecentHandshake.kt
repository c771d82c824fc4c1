/*
 * Checks the tunnel's peer statistics for a handshake with one server key.
 */
package com.altanix.app

import org.amnezia.awg.crypto.Key

// True when the WG backend reports a completed handshake with the given server
// pubkey; any failure reading the statistics counts as false.
internal suspend fun hasRecentHandshake(serverKey: Key): Boolean {
    return try {
        val peer = VpnManager.backend.getStatistics(VpnManager.tunnel).peer(serverKey)
        // A missing peer or a zero timestamp both give false.
        peer != null && peer.latestHandshakeEpochMillis > 0L
    } catch (_: Exception) { false }
}
