/*
 * Locations tab: "Best available" and every server from VpnManager.servers. Picking an online
 * server selects it and returns to Home; offline servers cannot be picked. Fix my internet resets
 * the tunnel.
 */
package com.altanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LocationsScreen() {
    // Keyed on Unit, so this runs once each time the screen enters composition. It loads only
    // while the server list is still empty, so a filled list is not fetched again here.
    LaunchedEffect(Unit) { if (VpnManager.servers.isEmpty()) VpnManager.loadHome() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Text("Locations", color = TextC, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The best-available row counts as selected when no server is picked (pickId == null). It
        // is passed online = true, so it can always be tapped.
        LocationRow("⚡ Best available", "Fastest server for you", VpnManager.pickId == null, true, ResetLocationAction)
        // Each server row is selected when pickId equals its id. Its click selects the server and
        // switches to tab 0, but LocationRow disables the click for offline servers.
        VpnManager.servers.forEach { s ->
            LocationRow(s.country, s.city, VpnManager.pickId == s.id, s.online) {
                VpnManager.selectServer(s); Nav.setTab(0)
            }
        }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = ResetTunnelAction, content = FixMyInternetLabel)
        Text("Turns the VPN off and gives you back your normal internet connection.", color = Muted, fontSize = 12.sp)
        if (VpnManager.status.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(VpnManager.status, color = if (VpnManager.statusIsError) Red else Green, fontSize = 13.sp)
        }
    }
}

@Composable
private fun LocationRow(title: String, sub: String, selected: Boolean, online: Boolean, onClick: () -> Unit) {
    // Modifier order matters. The clip comes before background, border and clickable, so the fill,
    // outline and touch ripple keep the 14dp rounded shape. The inner padding comes after
    // clickable, so the whole card, not only its text, takes the tap.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(CardBg)
            .border(1.dp, if (selected) Blue else Border, RoundedCornerShape(14.dp))
            .clickable(enabled = online, onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = if (online) TextC else Muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // An empty sub leaves out the second line entirely.
            if (sub.isNotEmpty()) Text(sub, color = Muted, fontSize = 12.sp)
        }
        // Offline wins over selected. A picked server that is offline shows a red "Offline", an
        // online picked one shows a green check, and any other online row shows empty text.
        Text(if (!online) "Offline" else if (selected) "✓" else "", color = if (online) Green else Red, fontSize = 13.sp)
    }
}
