/*
 * Once a second, lowers the shared free-time counter, which the heartbeat also overwrites with the
 * server's value, without taking it below zero.
 */
package com.altanix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.tickLoop() {
    while (isActive) {
        delay(1000)
        if (VpnManager.connected && !VpnManager.premium && !VpnManager.adsMode && VpnManager.secondsLeft > 0)
            VpnManager.secondsLeft -= 1 // count down the free time left; premium and ads mode are skipped
    }
}
