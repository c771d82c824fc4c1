/*
 * Connects the VPN: it gets the device id and private key, asks the backend for a session, then
 * builds a tunnel config and starts it on each offered port in turn until the server's handshake
 * appears. If the reply has no awg object, only the endpoint's own port is tried, and a tunnel
 * that starts counts as up. If no port works, the tunnel is stopped and the server is told to
 * disconnect the session before the error is shown. busy is cleared on every exit.
 */
package com.altanix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.amnezia.awg.crypto.Key
import org.json.JSONObject

internal suspend fun VpnManager.connectVpn() {
    try {
        val (deviceId, priv) = com.altanix.app.ensureDevice()
        val body = JSONObject().put("device_id", deviceId).put("tz_offset_min", tzMin()).put("awg", true)
        pickId?.let { body.put("server_id", it) }
        val c: JSONObject = try { Api.obj("POST", "/vpn/connect", body) } catch (e: ApiError) {
            // a server that no longer knows this device: forget it so the next attempt registers again
            if (e.message?.contains("Device not found") == true) { prefs().edit().remove("device_id").apply(); throw ApiError("Device was reset. Press Connect again.") }; throw e
        }
        val sessionId = c.getLong("session_id")
        val awg = c.optJSONObject("awg")

        // try the offered ports until one completes a handshake with the server
        val endpoint = c.getString("endpoint"); val host = endpoint.substringBeforeLast(":")
        // If ports is missing, the list is empty, so the loop never runs and the not-live error
        // follows.
        val portList = if (awg != null) awg.optJSONArray("ports").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getInt(it).toString() } }
                       else listOf(endpoint.substringAfterLast(":"))
        val srvPubKey = Key.fromBase64(c.getString("server_public_key"))

        var live = false
        for ((idx, port) in portList.withIndex()) {
            val cfg = buildList {
                add("[Interface]"); add("PrivateKey = $priv"); add("Address = ${c.getString("address")}")
                add("DNS = ${c.getString("dns")}")
                // Each key is capitalised for the config, so "jmin" becomes a "Jmin = <value>"
                // line. Every key must be present, or getLong throws.
                awg?.let { j -> listOf("jc","jmin","jmax","s1","s2","h1","h2","h3","h4").forEach { add(it.replaceFirstChar{ ch -> ch.uppercase() } + " = ${j.getLong(it)}") } }
                add(""); add("[Peer]"); add("PublicKey = ${c.getString("server_public_key")}")
                add("Endpoint = $host:$port"); add("AllowedIPs = ${c.getString("allowed_ips")}")
                add("PersistentKeepalive = ${c.getInt("persistent_keepalive")}"); add("")
            }.joinToString("\n")

            try {
                withContext(Dispatchers.IO) { bringTunnelUp(idx, cfg) }
            } catch (e: Exception) {
                // a tunnel that fails to start moves on to the next port; after the last one give up
                if (awg != null && idx != portList.size - 1) continue
                // Without awg, a start failure reaches this point at once. Errors from the
                // disconnect call are ignored so the user sees the start error.
                try { Api.obj("POST", "/vpn/disconnect", JSONObject().put("session_id", sessionId)) } catch (e: Exception) {}
                throw ApiError("Could not start the VPN. Please try again.")
            }

            if (awg == null) { live = true; break }

            // The first port gets 9 s and each later port 7 s. At 500 ms per poll that is about 18
            // or 14 handshake checks.
            val deadline = System.currentTimeMillis() + (if (idx == 0) 9000L else 7000L)
            var upHere = false
            while (System.currentTimeMillis() < deadline && !upHere) {
                delay(500)
                upHere = withContext(Dispatchers.IO) { hasRecentHandshake(srvPubKey) }
            }
            if (upHere) { live = true; break }
        }

        if (!live) {
            try { withContext(Dispatchers.IO) { tearDownTunnel() } } catch (e: Exception) {}
            try { Api.obj("POST", "/vpn/disconnect", JSONObject().put("session_id", sessionId)) } catch (e: Exception) {}
            throw ApiError("Could not reach the Harbor server from this network. Try another location, or try again in a minute.")
        }

        // The session id and connected flag are set only once a tunnel is up, and only then do the
        // loops start.
        this.sessionId = sessionId; connected = true; startLoops(sessionId)
    } catch (e: ApiError) { say(e.message ?: "Error", true)
    } catch (e: Exception) { say("Something went wrong.", true)
    } finally { busy = false }
}
