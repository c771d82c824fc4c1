/*
 * Referrals tab: the user's invite message with the invite code from the server, to copy or share.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReferralsScreen() {
    val ctx = LocalContext.current
    // An empty code also means "not loaded yet": the column below shows Loading... until the
    // request fills it in.
    var code by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // Kept as a MutableState object instead of a delegated var, so the same state can be handed to
    // both CopyInviteAction and CopyButtonLabel.
    val copied = remember { mutableStateOf(false) }
    // Keyed on Unit, so the code is fetched once per entry into composition. Only ApiError is
    // caught; its message, or "Error" when it has none, is shown in place of the card.
    LaunchedEffect(Unit) {
        try { code = Api.obj("GET", "/referral/me").optString("code") }
        catch (e: ApiError) { err = e.message ?: "Error" }
    }
    // Rebuilt on every composition from the current code. It is only drawn or shared once code is
    // non-empty, because the early return below ends the column before that.
    val invite = "I use Yeo VPN for a private, secure connection. Sign up with my invite code $code."
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Text("Invite friends", color = TextC, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The error check comes first. A failed load leaves code empty, so testing code first
        // would show Loading... instead of the error.
        if (err.isNotEmpty()) { Text(err, color = Red, fontSize = 13.sp); return@Column }
        if (code.isEmpty()) { Text("Loading...", color = Muted, fontSize = 13.sp); return@Column }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardBg)
                .border(1.dp, Border, RoundedCornerShape(16.dp)).padding(16.dp)
        ) {
            Text("Your invite code", color = Muted, fontSize = 12.sp)
            Text(code, color = LightBlue, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(invite, color = TextC, fontSize = 14.sp)
        }
        Spacer(Modifier.height(14.dp))
        Row {
            // CopyButtonLabel(copied) gives a composable that is applied to this, the button's
            // RowScope, and is handed the copied flag.
            OutlinedButton(onClick = CopyInviteAction(ctx, invite, copied)) { CopyButtonLabel(copied)(this) }
            Spacer(Modifier.width(10.dp))
            Button(onClick = ShareInviteAction(invite, ctx), colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text("Share") }
        }
    }
}
