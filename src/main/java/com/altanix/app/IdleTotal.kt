/*
 * Sums the received and sent byte counters from the current tunnel's statistics.
 */
package com.altanix.app

internal fun idleTotal(): Long {
    val stats = VpnManager.backend.getStatistics(VpnManager.tunnel)
    return stats.totalRx() + stats.totalTx()
}
