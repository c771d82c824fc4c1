/*
 * Tears down the current VPN session step by step, catching failures so a failed tunnel reset or
 * server call does not stop the remaining steps.
 */
package com.altanix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun resetTunnelSteps() {
    // full reset: drop session + timers, reset the tunnel, tell the server the session ended
    val sid = VpnManager.sessionId
    VpnManager.sessionId = null
    VpnManager.beatJob?.cancel(); VpnManager.tickJob?.cancel(); VpnManager.idleJob?.cancel()
    val down = try { withContext(Dispatchers.IO) { VpnManager.resetTunnelIo() }; true } catch (e: Exception) { false }
    VpnManager.connected = false
    if (sid != null) { try { Api.obj("POST", "/vpn/disconnect", JSONObject().put("session_id", sid)) } catch (e: Exception) {} }
    VpnManager.busy = false
    if (down) VpnManager.say("Done. Your normal internet connection is restored.")
    else VpnManager.say("Could not reset the VPN. Please try again.", true)
}
