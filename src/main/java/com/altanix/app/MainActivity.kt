/*
 * Holds the app's dark colour palette and two composables that use it. ShieldLogo stacks a rounded
 * blue badge, a two-tone title and a muted tagline in a centred column. EyeIcon draws an eye on a
 * 24dp Canvas, sizing each shape from the canvas size and choosing its colour from the open flag.
 */
package com.altanix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Notice text for sign-in options not offered yet, pointing users to email and password.
 */
private const val SOON = "This sign-in option will be available soon. We apologize for the inconvenience - please use email and password for now."

// ── Colours ───────────────────────────────────────────────────────────────────
val Bg        = Color(0xFF08101F)
val CardBg    = Color(0xFF0D1830)
val Border    = Color(0xFF22407A)
val Blue      = Color(0xFF2F6BFF)
val LightBlue = Color(0xFF5B9BFF)
val TextC     = Color(0xFFE8EEF9)
val Muted     = Color(0xFF8A9BB8)
val Green     = Color(0xFF3DDC84)
val Red       = Color(0xFFFF6B6B)

@Composable
fun ShieldLogo() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(Blue),
            contentAlignment = Alignment.Center
        ) { Text("🔒", fontSize = 28.sp) }
        Spacer(Modifier.height(10.dp))
        // Two Texts let "VPN" take LightBlue while "Yeo " keeps TextC, and equal font sizes keep
        // them level under Top alignment.
        Row(verticalAlignment = Alignment.Top) {
            Text("Yeo ", color = TextC,      fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("VPN", color = LightBlue,   fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Text("Your Privacy. Our Priority.", color = Muted, fontSize = 13.sp)
    }
}

// Eye outline with pupil; a diagonal slash is drawn over it when closed.
@Composable
fun EyeIcon(open: Boolean) {
    Canvas(Modifier.size(24.dp)) {
        val w = size.width; val h = size.height
        val c = if (open) LightBlue else Muted
        val sw = 2.dp.toPx()
        // The outline is inset 1dp at each side and spans the middle half of the height, so at
        // 24px it runs from x=1 to 23 and y=6 to 18.
        drawOval(c, Offset(1.dp.toPx(), h * 0.25f), Size(w - 2.dp.toPx(), h * 0.5f), style = Stroke(sw))
        drawCircle(c, h * 0.13f, Offset(w / 2f, h / 2f))
        if (!open) {
            // The slash goes from lower left (15%, 88%) to upper right (85%, 12%) with round caps,
            // crossing past the outline's top and bottom.
            drawLine(c, Offset(w * 0.15f, h * 0.88f), Offset(w * 0.85f, h * 0.12f), sw, StrokeCap.Round)
        }
    }
}
