/*
 * Reads the cached keys and device id from prefs, creating and registering them only when absent,
 * so later calls reuse the stored values.
 */
package com.altanix.app

import android.os.Build

import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

// Provision this phone as a device once; return its id + WG private key.
// If the cached keys belong to a different account or are missing, generate
// new keys and drop the cached device id so the device is registered again.
internal suspend fun ensureDevice(): Pair<Long, String> {
    val p = VpnManager.prefs()
    val email = Api.email ?: ""
    var priv = p.getString("priv", null)
    var pub = p.getString("pub", null)
    if (p.getString("dev_email", "") != email || priv == null || pub == null) {
        val kp = KeyPair()
        priv = kp.privateKey.toBase64()
        pub = kp.publicKey.toBase64()
        // Removing device_id here makes the getLong below return -1, which forces registration
        // with the new public key.
        p.edit().putString("priv", priv).putString("pub", pub)
            .putString("dev_email", email).remove("device_id").apply()
    }
    var id = p.getLong("device_id", -1L)
    if (id < 0) {
        // Register as "android"; if the API rejects it, retry as "windows"
        val name = (Build.MODEL ?: "Android phone").take(100)
        val res = try {
            Api.obj("POST", "/devices", JSONObject()
                .put("name", name).put("platform", "android").put("wg_public_key", pub))
        } catch (e: ApiError) {
            Api.obj("POST", "/devices", JSONObject()
                .put("name", name).put("platform", "windows").put("wg_public_key", pub))
        }
        id = res.getLong("id")
        p.edit().putLong("device_id", id).apply()
    }
    // priv is non-null here, because it was either read as non-null from prefs or just generated.
    return id to priv!!
}
