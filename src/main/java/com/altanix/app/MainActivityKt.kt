/*
 * Builds the app's main screen: a content area chosen by the shared Nav.tab index above a bottom
 * navigation bar whose items read and write that same index. Once composed, it runs an update
 * check whose result, if not null, shows an update dialog. It then shows at most one more dialog,
 * a welcome or an announcement, based on VpnManager, AppCfg and a stored "ann_seen" id.
 */
package com.altanix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Shared background for the navigation bar and both dialogs below.
 */
private val CardBg = Color(0xFF0D1830)

@Composable
fun MainShell(onConnect: () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // With a Unit key this runs once each time MainShell enters composition; a null result means
    // no update dialog.
    LaunchedEffect(Unit) { updateInfo = checkUpdate(ctx) }

    val tabs = listOf(
        "\uD83C\uDFE0" to "Home",
        "\uD83C\uDF0D" to "Locations",
        "\u2B50" to "Upgrade",
        "\uD83C\uDF81" to "Referrals",
        "\uD83D\uDC64" to "Account"
    )
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // The indices here match each tab's position in tabs; any value above 3 falls through
            // to Account.
            when (Nav.tab) {
                0 -> HomeScreen(onConnect)
                1 -> LocationsScreen()
                2 -> UpgradeScreen()
                3 -> ReferralsScreen()
                else -> AccountScreen()
            }
        }
        NavigationBar(containerColor = CardBg) {
            // The index i becomes Nav.tab on click, so reordering tabs without reordering the when
            // branches above would open the wrong screen.
            tabs.forEachIndexed { i, t ->
                NavigationBarItem(
                    selected = Nav.tab == i,
                    onClick = { Nav.tab = i },
                    icon = { Text(t.first, fontSize = 20.sp) },
                    label = { Text(t.second, fontSize = 10.sp, maxLines = 1) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedTextColor = TextC,
                        unselectedTextColor = Muted,
                        indicatorColor = Color(0xFF17358A)
                    )
                )
            }
        }
    }

    // Update-available dialog
    updateInfo?.let { u -> UpdateDialog(u, onDismiss = { updateInfo = null }) }

    // Welcome popup, otherwise the announcement until its id has been marked as seen.
    val prefs = remember { ctx.getSharedPreferences("yeo", android.content.Context.MODE_PRIVATE) }
    // Held in state so pressing OK hides the announcement at once, and also saved so it stays
    // hidden after restart.
    var seenId by remember { mutableStateOf(prefs.getInt("ann_seen", 0)) }
    when {
        // Welcome wins; the announcement can appear only after welcomeDays is reset to 0.
        VpnManager.welcomeDays > 0 -> AlertDialog(
            onDismissRequest = { VpnManager.welcomeDays = 0 },
            confirmButton = { TextButton(onClick = { VpnManager.welcomeDays = 0 }) { Text("Let's go") } },
            title = { Text("Welcome to AltaNix 🎉", color = TextC) },
            text = { Text("Enjoy ${VpnManager.welcomeDays} days of PRO on us.", color = Muted) },
            containerColor = CardBg
        )
        // For example, with seenId 3 and announcementId 4 it shows, and OK stores 4. The empty
        // onDismissRequest means only OK closes it.
        AppCfg.announcementText.isNotBlank() && AppCfg.announcementId > seenId -> AlertDialog(
            onDismissRequest = { },
            confirmButton = { TextButton(onClick = { seenId = AppCfg.announcementId; prefs.edit().putInt("ann_seen", seenId).apply() }) { Text("OK") } },
            title = { Text("📢 Announcement", color = TextC) },
            text = { Text(AppCfg.announcementText, color = Muted) },
            containerColor = CardBg
        )
    }
}
