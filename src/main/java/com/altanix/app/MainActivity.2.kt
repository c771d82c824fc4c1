/*
 * Shared Compose pieces for the app's dark screens: a single-line outlined text input and a
 * centered sign-in splash. Field keeps no text of its own; the caller owns the value and gets
 * every edit through onChange. The only state held here is whether a password is revealed. Both
 * composables use the color constants below, and Muted is public, so it is visible outside this
 * file.
 */
package com.altanix.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are ARGB values with full alpha; the private ones are used only by Field's text, cursor
 * and border styling.
 */
private val Border = Color(0xFF22407A)
private val Blue = Color(0xFF2F6BFF)
private val LightBlue = Color(0xFF5B9BFF)
private val TextC = Color(0xFFE8EEF9)
val Muted = Color(0xFF8A9BB8)

/** Outlined text field; password fields get an eye button that toggles visibility. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text
) {
    // The reveal flag is kept in remember, so it survives recomposition but starts hidden again
    // whenever the field re-enters composition.
    var shown by remember { mutableStateOf(false) }
    // A password field always gets the Password keyboard and ignores the keyboard argument; a
    // non-password field has no trailing icon and never masks its text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        placeholder = { Text(hint, color = Muted) },
        trailingIcon = if (password) {
            {
                // A 40dp box clipped to a 20dp radius is a circle, so the tap area and its ripple
                // stay round; each tap flips shown, which redraws EyeIcon and switches the mask
                // off or on.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .clickable { shown = !shown },
                    contentAlignment = Alignment.Center
                ) { EyeIcon(shown) }
            }
        } else null,
        visualTransformation = if (password && !shown)
            PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboard
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextC, unfocusedTextColor = TextC,
            cursorColor = LightBlue,
            focusedBorderColor = Blue, unfocusedBorderColor = Border
        )
    )
}

/** Splash shown while signing in. */
@Composable
fun SignInSplash() {
    // Filling the whole screen and centering on both axes keeps the logo, gap and caption together
    // in the middle.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ShieldLogo()
        Spacer(Modifier.height(22.dp))
        Text("Signing you in...", color = Muted, fontSize = 14.sp)
    }
}
