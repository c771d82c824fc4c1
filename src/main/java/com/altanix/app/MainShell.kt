/*
 * Builds the app's main screen: a content area chosen by the shared Nav.tab index above a bottom
 * navigation bar whose items read and write that same index. Once composed, it runs an update
 * check whose result, if not null, shows an update dialog. It then shows at most one more dialog,
 * a welcome or an announcement, based on VpnManager, AppCfg and a stored "ann_seen" id.
 */
package com.altanix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                    label = { TabLabel(t)() },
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
    val seenIdState = remember { mutableStateOf(prefs.getInt("ann_seen", 0)) }
    val seenId by seenIdState
    when {
        // Welcome wins; the announcement can appear only after welcomeDays is reset to 0.
        VpnManager.welcomeDays > 0 -> AlertDialog(
            onDismissRequest = MainShellResetWelcomeDays,
            confirmButton = GreatButton,
            title = WelcomeTitle,
            text = WelcomeDaysText,
            containerColor = CardBg
        )
        // For example, with seenId 3 and announcementId 4 it shows, and OK stores 4. The empty
        // onDismissRequest means only OK closes it.
        AppCfg.announcementText.isNotBlank() && AppCfg.announcementId > seenId -> AlertDialog(
            onDismissRequest = MainShellNoop,
            confirmButton = { TextButton(MainShellMarkSeen(prefs, seenIdState), content = OkLabel) },
            title = { Text("📢 Announcement", color = TextC) },
            text = AnnouncementText,
            containerColor = CardBg
        )
    }
}

/*
 * Draws the app's home screen from the shared state in VpnManager: connection status, a round
 * power button, remaining free time, the chosen server and any status message. Every value is read
 * straight from VpnManager while the screen is built, so the screen redraws when that state
 * changes. Tapping the button while connected calls VpnManager.disconnect(). Otherwise it hands
 * control to the caller's onConnect, so how a connection starts is left to the caller.
 */
// ---------------------------------------------------------------- شاشة الرئيسية
@Composable
fun HomeScreen(onConnect: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so loadHome runs once each time HomeScreen enters composition, not on every
    // redraw.
    LaunchedEffect(Unit) { VpnManager.loadHome() }
    // Kept across redraws, and set back to false by the dialog's dismiss callback.
    var help by remember { mutableStateOf(false) }
    val connected = VpnManager.connected
    // Shared by the status colour logic and every shape on the canvas, so the whole button turns
    // green once connected.
    val ring = if (connected) Green else Blue

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            TextButton(onClick = { help = true }, content = HelpButtonLabel)
            if (VpnManager.premium) Text("⭐ Premium", color = Green, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
        }

        ShieldLogo()
        Spacer(Modifier.height(24.dp))
        Text(if (connected) "Connected" else "Not connected",
            color = if (connected) Green else Muted, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(18.dp))

        // The 105 dp corner radius is half the 210 dp size, which clips the box and its touch area
        // to a circle. Clicks are turned off while VpnManager.busy is set, so a connect or
        // disconnect cannot be started twice.
        Box(modifier = Modifier.size(210.dp).clip(RoundedCornerShape(105.dp))
            .clickable(enabled = !VpnManager.busy, onClick = {
                if (connected) VpnManager.disconnect() else onConnect()
            }), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                drawCircle(color = ring.copy(alpha = 0.12f), radius = w / 2)
                // A stroke is centred on its radius, so pulling the radius in by the 6 dp stroke
                // width keeps the ring inside the canvas. Its outer edge sits 3 dp from the
                // border.
                drawCircle(color = ring, radius = w / 2 - 6.dp.toPx(), style = Stroke(width = 6.dp.toPx()))
                // Worked example for a 210 dp canvas: rr is about 35.7 dp, so the power arc spans
                // about 71 dp. Its centre is moved down 6 dp, to about 111 dp.
                val rr = w * 0.17f
                val tl = Offset(w / 2 - rr, w / 2 - rr + 6.dp.toPx())
                // Angles run clockwise from the 3 o'clock position. Starting at -55° and sweeping
                // 290° ends at 235°, which leaves a 70° gap centred on -90°, the top of the arc.
                drawArc(color = ring, startAngle = -55f, sweepAngle = 290f, useCenter = false,
                        topLeft = tl, size = Size(rr * 2, rr * 2), style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round))
                // The vertical bar runs through that gap. For 210 dp it goes from about 65 dp to
                // 107 dp down the canvas, so it begins just above the arc's top.
                drawLine(color = ring, start = Offset(w / 2, w / 2 - rr - 4.dp.toPx()),
                        end = Offset(w / 2, w / 2 + 2.dp.toPx()), strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(if (VpnManager.busy) "Please wait..." else if (connected) "Tap to disconnect" else "Tap to connect",
            color = Muted, fontSize = 13.sp)

        // The daily free-time countdown is hidden for premium users and in adsMode. When
        // secondsLeft is zero or below, the finished message is shown instead.
        if (!VpnManager.premium && !VpnManager.adsMode) {
            Spacer(Modifier.height(10.dp))
            if (VpnManager.secondsLeft > 0) {
                Text(fmtClock(VpnManager.secondsLeft), color = TextC, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text("free time left today", color = Muted, fontSize = 12.sp)
            } else {
                Text("Today's free time is finished", color = Red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { }) { Text("Premium subscription is coming soon", color = Blue) }
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardBg)
                .border(1.dp, Border, RoundedCornerShape(16.dp)).clickable { }.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.Top) {
                Text("Server", color = Muted, fontSize = 12.sp)
                Text(VpnManager.serverName, color = TextC, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(if (VpnManager.premium) "Premium until" else "Free time left", color = Muted, fontSize = 12.sp)
                // This one slot shows the premium expiry text for premium users, and the remaining
                // free time for everyone else.
                Text(if (VpnManager.premium) VpnManager.premiumUntil else fmtClock(VpnManager.secondsLeft),
                    color = TextC, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(14.dp))
        if (!VpnManager.premium) {
            TextButton(onClick = { }) { Text("Upgrade to Premium", color = Blue, fontWeight = FontWeight.SemiBold) }
        }
        // The status line appears only when the text is non-empty. statusIsError picks red for
        // errors and green for all other messages.
        if (VpnManager.status.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(VpnManager.status, color = if (VpnManager.statusIsError) Red else Green,
                fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }

    // Placed after the Column, so the help dialog is composed only while help is true.
    if (help) HelpDialog(onClose = { help = false })
}
