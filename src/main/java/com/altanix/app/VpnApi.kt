/*
 * Support messages from the Help dialog.
 */
package com.altanix.app

import org.json.JSONObject

object VpnApi {
    /** Posts the message to support; null when it was sent, else the error text. */
    suspend fun sendFeedback(text: String): String? = try {
        Api.obj("POST", "/support/message", JSONObject().put("message", text)); null
    } catch (e: ApiError) { e.message ?: "Error" }
    catch (_: Exception) { "Something went wrong." }
}
