/*
 * Every 30 seconds, reports the session to the server, takes the server's remaining-seconds count,
 * and disconnects when the server sends any state other than active.
 */
package com.altanix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal suspend fun CoroutineScope.heartbeatLoop(sid: Long) {
    var fails = 0
    while (isActive) {
        delay(30_000)
        try {
            val r = Api.obj("POST", "/vpn/heartbeat", JSONObject().put("session_id", sid).put("tz_offset_min", VpnManager.tzMin()))
            // If the field is missing, the local countdown value is kept.
            VpnManager.secondsLeft = r.optLong("seconds_remaining", VpnManager.secondsLeft)
            when (r.optString("state")) {
                "active" -> {}
                "session_limit" -> { VpnManager.say("This session reached its time limit. Open the app and connect again to continue.", true); VpnManager.disconnect(); return }
                else -> {
                    // A non-active state with time still left ends the session through
                    // disconnect(true) without a message; with no time left, the user is told the
                    // daily time ran out.
                    if (VpnManager.secondsLeft > 0) { VpnManager.disconnect(true); return }
                    VpnManager.say("Today's free time is finished. It restarts at midnight, or upgrade for unlimited time.", true)
                    VpnManager.disconnect(); return
                }
            }
            // two or more heartbeats failed before this answer
            if (fails >= 2) { VpnManager.disconnect(true); return }
            fails = 0
        } catch (e: ApiError) { fails++ }
    }
}
