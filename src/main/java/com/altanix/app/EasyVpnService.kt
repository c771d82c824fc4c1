/*
 * The VPN service the manifest registers for the tunnel. tile keeps it running while the
 * connection is saved as on, and LanRow is the switch for sharing with the local network.
 */
package com.altanix.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EasyVpnService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        /** Starts the service while connected and stops it otherwise. */
        fun tile(ctx: Context) {
            val i = Intent(ctx, EasyVpnService::class.java)
            if (VpnManager.isConnected(ctx)) ctx.startService(i) else ctx.stopService(i)
        }

        /** Local network sharing; saved, and changed only while disconnected. */
        @Composable
        fun LanRow(connected: Boolean) {
            val prefs = LocalContext.current.getSharedPreferences("altanix_cfg", Context.MODE_PRIVATE)
            var lan by remember { mutableStateOf(prefs.getBoolean("lan_share", false)) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(L("Share with my local network", "與區域網路共享", "Bagikan ke jaringan lokal"),
                    color = Color(T.textC), fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(checked = lan, enabled = !connected, onCheckedChange = {
                    lan = it; prefs.edit().putBoolean("lan_share", it).apply()
                })
            }
        }
    }
}
