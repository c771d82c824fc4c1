/*
 * Holds server-supplied app settings as Compose state, so any composable that reads a field
 * recomposes when load() overwrites it. Every field starts at a built-in default, and load()
 * fetches one JSON object and copies each known key into its field.
 */
package com.altanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

// Live app configuration fetched from the server. Values have SAFE DEFAULTS so
// the app behaves correctly even before (or without) a config fetch — e.g. the
// daily free window defaults to 7 hours. The server always wins when it answers.
object AppCfg {
    var freeHours by mutableStateOf(7)        // FREE usage hours per day
    var upgradeOpen by mutableStateOf(true)   // show the purchase/upgrade UI
    var closedMessage by mutableStateOf(
        "Upgrade is temporarily closed. Enjoy free VPN for now."
    )
    var adsEnabled by mutableStateOf(false)
    var sessionMinutes by mutableStateOf(120) // Android session length
    var idleMinutes by mutableStateOf(5)
    var announcementId by mutableStateOf(0)
    var announcementText by mutableStateOf("")
    var windowMinutes by mutableStateOf(15)

    // Fetch the live config. Failure is silent and the current
    // (default or last-fetched) values are kept.
    suspend fun load() {
        try {
            val o: JSONObject = Api.obj("GET", "/app/config")
            // If a key is missing, its field falls back to the literal default written here, not
            // to the last fetched value. Only closedMessage keeps its current text when its key is
            // absent.
            freeHours = o.optInt("free_hours_per_day", 7)
            upgradeOpen = o.optBoolean("upgrade_open", true)
            closedMessage = o.optString("upgrade_closed_message", closedMessage)
            adsEnabled = o.optBoolean("ads_enabled", false)
            sessionMinutes = o.optInt("android_session_minutes", 120)
            idleMinutes = o.optInt("idle_minutes", 5)
            windowMinutes = o.optInt("payment_window_minutes", 15)
            // The announcement id and text change only when the response contains an announcement
            // object; without one, the previous values stay.
            o.optJSONObject("announcement")?.let {
                announcementId = it.optInt("id", 0)
                announcementText = it.optString("text", "")
            }
        } catch (_: Exception) {
            // Keep the current values.
        }
    }
}
