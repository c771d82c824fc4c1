/*
 * Ends a VPN session by stopping its jobs, taking the tunnel down, notifying the server, reloading
 * home data and clearing the busy flag, then optionally reconnecting.
 */
package com.altanix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Tear the local tunnel down, report the session to the backend, refresh state.
// When [thenReconnect] is true, connect again afterwards.
internal suspend fun finishDisconnect(thenReconnect: Boolean) {
    // The id is kept locally and cleared at once, so the later disconnect report can still send
    // it.
    val sid = VpnManager.sessionId
    VpnManager.sessionId = null
    VpnManager.beatJob?.cancel()
    VpnManager.tickJob?.cancel()
    VpnManager.idleJob?.cancel()
    try { withContext(Dispatchers.IO) { tearDownTunnelForDisconnect() } } catch (_: Exception) {}
    VpnManager.setConnected(false)
    if (sid != null) {
        try { Api.obj("POST", "/vpn/disconnect", JSONObject().put("session_id", sid)) }
        catch (_: Exception) {}
    }
    try { VpnManager.loadHome() } catch (_: Exception) {}
    VpnManager.setBusy(false)
    if (thenReconnect) VpnManager.connect()
}
