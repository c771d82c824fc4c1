/*
 * Column content showing the signed-in email and plan, reading Api.email and VpnManager's premium
 * fields each time it composes.
 */
package com.altanix.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null email shows as an empty line; VpnManager.premium picks both the text ("Premium until"
 * plus premiumUntil, or "Free plan") and its color.
 */
val SignedInPanelContent: @Composable ColumnScope.() -> Unit = {
    Text("Signed in as", color = Muted, fontSize = 12.sp)
    Text(Api.email ?: "", color = TextC, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text(
        if (VpnManager.premium) "Premium until ${VpnManager.premiumUntil}" else "Free plan",
        color = if (VpnManager.premium) Green else Muted,
        fontSize = 13.sp
    )
}
