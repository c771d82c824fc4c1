/*
 * Account tab: who is signed in, the devices registered on the server (removed after a
 * confirmation), the update check, help and logout.
 */
package com.altanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Shared card style for the panels below. The first padding sits outside the clip and leaves 6dp
 * above and below each card. Clip, background and border then follow the 16dp rounded shape, and
 * the last padding insets the content by 16dp. Moving the first padding after the clip would put
 * the gap inside the card.
 */
private val card = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp))
    .background(CardBg).border(1.dp, Border, RoundedCornerShape(16.dp)).padding(16.dp)

@Composable
fun AccountScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Id of the device waiting for confirmation. The removal dialog at the end of this function is
    // built exactly while this is non-null, and both of its dismiss paths go through
    // ClearConfirmIdAction.
    val confirmId = remember { mutableStateOf<Long?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // A counter that serves only as the key of the LaunchedEffect below. Each new value cancels
    // any load still running and fetches the device list again.
    val reload = remember { mutableStateOf(0) }
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    var devices by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var help by remember { mutableStateOf(false) }
    LaunchedEffect(reload.value) {
        try {
            val a = Api.arr("GET", "/devices")
            // Builds the list by index from the JSON array, so an empty array gives an empty list
            // and the "No devices yet" line. Only ApiError is caught: its message, or "Error" when
            // it has none, goes to err and is drawn at the bottom of the devices card.
            devices = (0 until a.length()).map { a.getJSONObject(it) }
        } catch (e: ApiError) { err.value = e.message ?: "Error" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        AppTitle()
        Spacer(Modifier.height(10.dp))
        Column(card, content = SignedInPanelContent)
        if (!VpnManager.premium) TextButton(onClick = { Nav.setTab(2) }, content = GoPremiumLabel)
        Column(card) {
            Text("My devices", color = TextC, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (devices.isEmpty()) Text("No devices yet. A device is added when it first connects.", color = Muted, fontSize = 12.sp)
            devices.forEach { d ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // optString gives an empty string for a missing key, so a device without a
                        // name or platform shows a blank line instead of failing.
                        Text(d.optString("name"), color = TextC, fontSize = 14.sp)
                        Text(d.optString("platform"), color = Muted, fontSize = 12.sp)
                    }
                    TextButton(onClick = SetConfirmIdAction(d, confirmId)) { Text("Remove", color = Red) }
                }
            }
            err.value?.let { Text(it, color = Red, fontSize = 12.sp) }
        }
        Column(card) {
            TextButton(onClick = CheckUpdateAction(scope, ctx, update), content = CheckForUpdatesLabel)
            // VpnManager.status is also read by other screens; here a status that is not an error
            // is drawn in Muted and an error in Red.
            if (VpnManager.status.isNotEmpty()) Text(VpnManager.status, color = if (VpnManager.statusIsError) Red else Muted, fontSize = 12.sp)
        }
        Column(card) {
            HelpTitle()
            TextButton(onClick = { help = true }, content = NeedHelpLabel)
        }
        Spacer(Modifier.height(10.dp))
        Button(onClick = LogoutAction, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Red)) { Text("Log out") }
    }
    if (confirmId.value != null) AlertDialog(
        onDismissRequest = ClearConfirmIdAction(confirmId),
        confirmButton = { TextButton(onClick = DeleteDeviceAction(scope, confirmId, confirmId.value, err, reload)) { Text("Remove", color = Red) } },
        dismissButton = { TextButton(onClick = ClearConfirmIdAction(confirmId), content = CloseLabel) },
        title = { Text("Remove this device?", color = TextC) },
        text = { Text("It has to sign in and connect again to be added back.", color = Muted) },
        containerColor = CardBg
    )
    // The update dialog stays while update holds an UpdateInfo. Its dismiss sets it back to null,
    // which removes the dialog on the next composition.
    update.value?.let { UpdateDialog(it) { update.value = null } }
    if (help) HelpDialog { help = false }
}
