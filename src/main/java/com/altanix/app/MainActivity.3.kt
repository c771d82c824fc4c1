/*
 * Draws a sign-in card in Jetpack Compose that switches among four modes (log in, sign up, request
 * a reset code, set a new password) and shows only the fields each mode needs. All input lives in
 * remembered state holders. The main button passes those holders to submit(), and the second
 * sign-in button launches runAuth() in the screen's coroutine scope, so both write into the same
 * message, error and working state. The working flag gates repeat taps. The message line under the
 * buttons shows whatever text was last written, in red when the error flag is set. A logo
 * composable and a help dialog with fixed text complete the screen.
 */
package com.altanix.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Opaque ARGB colours (alpha byte FF) used by the card, borders, buttons and text below. Only
 * LightBlue is not private, so it is the only one visible outside this file.
 */
private val CardBg = Color(0xFF0D1830)
private val Border = Color(0xFF22407A)
private val Blue = Color(0xFF2F6BFF)
val LightBlue = Color(0xFF93C5FD)
private val TextC = Color(0xFFE8EEF9)
private val Muted = Color(0xFF8A9BB8)
private val Red = Color(0xFFFF6B6B)

@Composable
fun AuthScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the same SharedPreferences handle across recompositions, and MODE_PRIVATE
    // limits the "yeo" file to this app. The saved email read below pre-fills the form.
    val prefs = remember { context.getSharedPreferences("yeo", Context.MODE_PRIVATE) }

    // The state holders are kept so submit() and runAuth() can update them.
    val modeState = remember { mutableStateOf(Mode.LOGIN) }
    var mode by modeState
    // getString has a nullable return type, so ?: "" keeps the state non-null. An email that was
    // never saved gives an empty field.
    val emailState = remember { mutableStateOf(prefs.getString("email", "") ?: "") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val inviteState = remember { mutableStateOf("") }
    var invite by inviteState
    // The message starts as VpnManager.restoreError, and isError starts as true, so any text there
    // is shown in red on first display. An empty value hides the message line entirely.
    val messageState = remember { mutableStateOf(VpnManager.restoreError) }
    var message by messageState
    val isErrorState = remember { mutableStateOf(true) }
    var isError by isErrorState
    val keepState = remember { mutableStateOf(true) }
    var keep by keepState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    // help only controls the dialog and is never handed to submit() or runAuth(), so a plain
    // delegated var is enough.
    var help by remember { mutableStateOf(false) }

    // Every call here relies on the default err = false, so say("") both clears the message and
    // resets its colour to the non-error one.
    fun say(text: String, err: Boolean = false) {
        message = text; isError = err
    }

    // These when expressions have no else branch, so adding a Mode value requires a title, a
    // subtitle and a button label for it here.
    val title = when (mode) {
        Mode.LOGIN -> "Welcome Back"
        Mode.SIGNUP -> "Create Account"
        Mode.FORGOT -> "Forgot password?"
        Mode.RESET -> "Reset password"
    }
    val subtitle = when (mode) {
        Mode.LOGIN -> "Sign in to continue to your secure connection."
        Mode.SIGNUP -> "Join to get your secure connection."
        Mode.FORGOT -> "We will email you a 6-digit code."
        Mode.RESET -> "Enter the code from your email and a new password."
    }
    val cta = when (mode) {
        Mode.LOGIN -> "Log In"
        Mode.SIGNUP -> "Sign Up"
        Mode.FORGOT -> "Send reset code"
        Mode.RESET -> "Change password"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ShieldLogo()
        Spacer(Modifier.height(22.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(CardBg)
                .border(1.dp, Border, RoundedCornerShape(20.dp))
                .padding(20.dp)
        ) {
            Text(
                title,
                color = TextC,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                subtitle,
                color = Muted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))
            // Email is shown in every mode and no mode change resets it, so an address typed at
            // log in carries into the reset flow. The other fields appear only in these modes:
            // LOGIN shows password; SIGNUP shows password and invite; FORGOT shows neither; RESET
            // shows code and new password.
            Field(
                email, { email = it },
                "Email address",
                keyboardType = KeyboardType.Email
            )
            // take(6) caps the stored code, so pasting "1234567" keeps "123456".
            if (mode == Mode.RESET) Field(
                code, { code = it.take(6) },
                "6-digit code from your email",
                keyboardType = KeyboardType.Number
            )
            // LOGIN, SIGNUP and RESET share passwordState. A password typed in one mode is still
            // held, and shown again, when the field reappears in another.
            if (mode != Mode.FORGOT) Field(
                password, { password = it },
                if (mode == Mode.RESET) "New password (10+ characters)" else "Password (10+ characters)",
                true
            )
            // take(32) caps the invite, so a 40-character paste keeps only its first 32
            // characters.
            if (mode == Mode.SIGNUP) Field(
                invite, { invite = it.take(32) },
                "Invite code (optional)"
            )

            if (mode == Mode.LOGIN || mode == Mode.SIGNUP) {
                // The clickable Row and the Checkbox both write keep, so tapping either the label
                // or the box flips it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { keep = !keep },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = keep,
                        onCheckedChange = { keep = it },
                        colors = CheckboxDefaults.colors(Blue, Muted)
                    )
                    Text(
                        "Keep me signed in on this phone",
                        color = Muted,
                        fontSize = 13.sp
                    )
                }
            }

            if (mode == Mode.LOGIN || mode == Mode.SIGNUP) {
                // Switching to FORGOT clears the message but leaves every field's value in place.
                TextButton(
                    onClick = { mode = Mode.FORGOT; say("") },
                    modifier = Modifier.align(Alignment.End)
                ) { Text("Forgot password?", color = Muted, fontSize = 13.sp) }
            }

            Spacer(Modifier.height(6.dp))
            // One button serves all four modes and always passes submit() every holder, including
            // those whose fields are hidden in the current mode. The button is disabled while
            // working is true.
            Button(
                onClick = {
                    submit(
                        scope,
                        workingState,
                        emailState,
                        messageState,
                        isErrorState,
                        prefs,
                        modeState,
                        passwordState,
                        inviteState,
                        keepState,
                        codeState
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !working,
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Blue)
            ) { Text(cta, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }

            if (mode == Mode.LOGIN || mode == Mode.SIGNUP) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "OR",
                    color = Muted,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = {
                        if (!working) {
                            // This button has no enabled flag, so the !working check is its only
                            // guard. working is set before launch, so a second tap, even one
                            // before recomposition, finds it true and does nothing.
                            working = true; say("Please wait...", false); scope.launch {
                            runAuth(
                                context,
                                prefs,
                                messageState,
                                isErrorState,
                                workingState
                            )
                        }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, Border)
                ) { Text("Continue with Google") }
            }

            // The message stays hidden while it is empty. Its colour follows isError.
            if (message.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    message,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isError) Red else Muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // FORGOT and RESET share the "Remembered it?" prompt.
                Text(
                    if (mode == Mode.LOGIN) "Don't have an account?"
                    else if (mode == Mode.SIGNUP) "Already have an account?" else "Remembered it?",
                    color = Muted,
                    fontSize = 13.sp
                )
                TextButton(
                    onClick = {
                        mode = when (mode) {
                            Mode.LOGIN -> Mode.SIGNUP
                            else -> Mode.LOGIN
                        }; say("")
                    }) {
                    Text(
                        if (mode == Mode.LOGIN) "Sign up"
                        else if (mode == Mode.SIGNUP) "Log in" else "Back to log in",
                        color = LightBlue
                    )
                }
            }

            // Sets help, which shows the dialog at the end of AuthScreen. Nothing else on the
            // screen changes.
            TextButton(
                onClick = { help = true },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { Text("How payments work (PayPal + Skrill)", color = Muted, fontSize = 12.sp) }
        }
    }

    // The dismiss lambda sets help back to false, so the dialog leaves the composition on the next
    // recomposition.
    if (help) HelpDialog { help = false }
}

@Composable
private fun ShieldLogo() {
    // The 150dp box holds a glow that fills it and a 130dp image centred on it, which leaves 10dp
    // of glow showing on each side. The image is clipped and then bordered with the same 24dp
    // shape, so the outline follows the rounded corners.
    Box(
        modifier = Modifier
            .padding(top = 4.dp, bottom = 2.dp)
            .size(150.dp),
        contentAlignment = Alignment.Center
    ) {
        // soft glowing backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // No centre or radius is given, so the gradient is centred in the box and
                    // reaches half its smaller side, 75dp here, fading from 45% blue to
                    // transparent at the edge. toPx converts the 30dp corner radius using the
                    // current density.
                    drawRoundRect(
                        brush = Brush.radialGradient(
                            listOf(Blue.copy(alpha = 0.45f), Color.Transparent)
                        ),
                        cornerRadius = CornerRadius(30.dp.toPx())
                    )
                }
        )
        // icon on top
        Image(
            painter = painterResource(id = R.drawable.ic_logo_ksu),
            contentDescription = "Shield logo",
            modifier = Modifier
                .size(130.dp)
                .clip(RoundedCornerShape(24.dp))               // gently round the corners
                .border(1.5.dp, Blue.copy(alpha = 0.5f), RoundedCornerShape(24.dp)),
            contentScale = ContentScale.Fit
        )
    }
}

// ---- How it works dialog (price, PayPal vs Skrill, eSIM option) --------------

@Composable
private fun HelpDialog(onDismiss: () -> Unit) {
    // Tapping outside the dialog, pressing back and pressing "Got it" all call the same onDismiss.
    // In the body text, a $ followed by a digit does not start a Kotlin string template, so
    // "$99.99" prints as written.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    "Got it",
                    color = LightBlue
                )
            }
        },
        title = {
            Text(
                "Payments & activation",
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Text(
                "Price: $99.99 USD per 30 days, flat. No data cap.\n\n" +
                        "The app is free to download — payment is completed in your web " +
                        "browser, where VPN apps are allowed. There is no in-app paywall.\n\n" +
                        "Pay with PayPal or Skrill (crypto is not accepted). After you pay, " +
                        "your account is activated — usually instantly, occasionally within " +
                        "24 hours. You cannot be charged twice for the same service.\n\n" +
                        "Prefer a physical home router? After you pay, open your account and " +
                        "choose the eSIM router option. We ship an eSIM router directly to " +
                        "your door.",
                color = Muted,
                fontSize = 14.sp
            )
        },
        containerColor = CardBg
    )
}
