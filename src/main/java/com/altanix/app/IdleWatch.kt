/*
 * Every 30 seconds, compares the tunnel's total byte count with the previous reading and
 * disconnects a non-premium session once no check has seen enough traffic for the configured idle
 * minutes.
 */
package com.altanix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.idleWatch() {
    var lastTouch = -1L; var lastActivityAt = System.currentTimeMillis()
    while (isActive) {
        delay(30_000)
        if (VpnManager.premium) { lastActivityAt = System.currentTimeMillis(); continue }
        // A failed statistics read skips this check and leaves the baseline unchanged.
        val total = try { withContext(Dispatchers.IO) { idleTotal() } } catch (e: Exception) { continue }
        if (total < 0) continue
        val now = System.currentTimeMillis()
        // The first reading has no baseline, so it counts as activity.
        val delta = if (lastTouch < 0) 0L else total - lastTouch
        // more than 15000 bytes moved since the last check counts as use
        if (lastTouch < 0 || delta > 15_000) lastActivityAt = now
        lastTouch = total
        if (now - lastActivityAt >= AppCfg.idleMinutes * 60_000L) {
            VpnManager.say("Disconnected because the VPN was not used for ${AppCfg.idleMinutes} minutes.")
            VpnManager.disconnect(); return
        }
    }
}
