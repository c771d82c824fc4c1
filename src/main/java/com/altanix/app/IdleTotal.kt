/*
 * Sums the received and sent byte counters from the current tunnel's statistics.
 */
package com.altanix.app

internal fun idleTotal(): Long {
    val backend = VpnManager.backend
    val t = backend.getStatistics(VpnManager.tunnel)
    val total = t.totalRx() + t.totalTx(); return total
}
