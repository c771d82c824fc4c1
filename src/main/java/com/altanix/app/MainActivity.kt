/*
 * The app's Activity, and its dark colour palette with the composables that use it. The Activity
 * starts VpnManager, restores a kept session and shows the splash, the sign-in screen or the main
 * shell. EyeIcon draws an eye on a 24dp Canvas, sizing each shape from the canvas size and
 * choosing its colour from the open flag.
 */
package com.altanix.app

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Notice text for sign-in options not offered yet, pointing users to email and password.
 */
private const val SOON = "This sign-in option will be available soon. We apologize for the inconvenience - please use email and password for now."

/** Set by the screen that asks for the VPN permission; run once Android grants it. */
var onPrepared: () -> Unit = {}
/** Set by the second Home while its switch effect runs; a finished connect or disconnect calls it. */
var onEffectDone: (() -> Unit)? = null

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnManager.init(this)
        VpnManager.permLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) onPrepared()
        }
        if (VpnManager.restoring) lifecycleScope.launch { VpnManager.restoreSession() }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Box(Modifier.fillMaxSize().background(Bg)) {
                    when {
                        VpnManager.restoring -> SignInSplash()
                        !VpnManager.loggedIn -> AuthScreen()
                        else -> MainShell(onConnect = {
                            onPrepared = { VpnManager.connect() }
                            val perm = VpnService.prepare(this@MainActivity)
                            if (perm != null) VpnManager.permLauncher?.launch(perm) else onPrepared()
                        })
                    }
                }
            }
        }
    }
}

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

/*
 * Shared Compose pieces for the app's dark screens: a single-line outlined text input and a
 * centered sign-in splash. Field keeps no text of its own; the caller owns the value and gets
 * every edit through onChange. The only state held here is whether a password is revealed. Both
 * composables use the color constants below, and Muted is public, so it is visible outside this
 * file.
 */
/** Outlined text field; password fields get an eye button that toggles visibility. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text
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
            keyboardType = if (password) KeyboardType.Password else keyboardType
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

/*
 * Draws a sign-in card in Jetpack Compose that switches among four modes (log in, sign up, request
 * a reset code, set a new password) and shows only the fields each mode needs. All input lives in
 * remembered state holders. The main button passes those holders to submit(), and the second
 * sign-in button launches runAuth() in the screen's coroutine scope, so both write into the same
 * message, error and working state. The working flag gates repeat taps. The message line under the
 * buttons shows whatever text was last written, in red when the error flag is set. A logo
 * composable completes the screen.
 */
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
                    modifier = Modifier.align(Alignment.End),
                    content = ForgotPasswordLabel
                )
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
                    border = BorderStroke(1.dp, Border),
                    content = ContinueWithGoogleLabel
                )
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
fun ShieldLogo() {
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

/*
 * Runs the account form's single submit action, which logs in, signs up, requests a reset code or
 * sets a new password, depending on the current Mode. Form fields live in Compose MutableState
 * holders that small private helpers read and write, so the launched coroutine sees the values
 * current when it runs. submit refuses to start while a request is in flight, shows "Please
 * wait...", then makes the network calls in the given scope. Each failure becomes an error
 * message, and the finally block clears the working flag.
 */
private fun setMessage(state: MutableState<String>, v: String) { state.value = v }
private fun setPassword(state: MutableState<String>, v: String) { state.value = v }
private fun setMode(state: MutableState<Mode>, v: Mode) { state.value = v }
private fun setCode(state: MutableState<String>, v: String) { state.value = v }
private fun setError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setWorking(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readMode(state: MutableState<Mode>) = state.value
private fun readEmail(state: MutableState<String>) = state.value
private fun readPassword(state: MutableState<String>) = state.value
private fun readCode(state: MutableState<String>) = state.value
private fun readReferral(state: MutableState<String>) = state.value
private fun readKeepSignedIn(state: MutableState<Boolean>) = state.value
private fun readWorking(state: MutableState<Boolean>) = state.value
/**
 * Sets the message text and its error flag together; err defaults to true, so failure reports pass
 * only the text.
 */
private fun say(msg: MutableState<String>, isErr: MutableState<Boolean>, m: String, err: Boolean = true) {
    setMessage(msg, m); setError(isErr, err)
}

private fun submit(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    email: MutableState<String>,
    msg: MutableState<String>, isErr: MutableState<Boolean>,
    prefs: SharedPreferences,
    mode: MutableState<Mode>, pw: MutableState<String>,
    ref: MutableState<String>,
    keepSignedIn: MutableState<Boolean>, code: MutableState<String>
) {
    // A second submit during a running request is ignored until finally resets working.
    if (readWorking(working)) return
    // The email is trimmed once for every mode, while the password is sent exactly as typed.
    val e = readEmail(email).trim()
    setWorking(working, true); say(msg, isErr, "Please wait...", err = false)
    scope.launch {
        try {
            when (readMode(mode)) {
                Mode.LOGIN, Mode.SIGNUP -> {
                    // Signup registers first, then falls through to the login steps below, so a
                    // new account is signed in at once; if register throws, login is skipped.
                    if (readMode(mode) == Mode.SIGNUP) {
                        // Keep the welcome bonus days from the signup response.
                        val r = Api.register(
                            e, readPassword(pw), readReferral(ref), VpnManager.deviceFp()
                        )
                        VpnManager.setWelcomeDays(r.optInt("free_month_days", 0))
                    }
                    // If login throws, the email is not saved and the login is not remembered.
                    Api.login(e, readPassword(pw))
                    prefs.edit().putString("email", e).apply()
                    VpnManager.rememberLogin(e, readPassword(pw), readKeepSignedIn(keepSignedIn))
                    setPassword(pw, ""); VpnManager.loadHome(); VpnManager.setLoggedIn(true)
                }
                Mode.FORGOT -> {
                    Api.forgot(e)
                    // After this switch, the next submit sends the emailed code with the new
                    // password.
                    setMode(mode, Mode.RESET)
                    say(msg, isErr, "If that email has an account, we sent a 6-digit code. It works for 15 minutes.", err = false)
                }
                Mode.RESET -> {
                    Api.reset(e, readCode(code).trim(), readPassword(pw))
                    setMode(mode, Mode.LOGIN); setPassword(pw, ""); setCode(code, "")
                    say(msg, isErr, "Password changed. Please log in.", err = false)
                }
            }
        } catch (ex: ApiError) { say(msg, isErr, ex.message ?: "Error") }
        catch (ex: Exception) { say(msg, isErr, "Something went wrong.") }
        finally { setWorking(working, false) }
    }
}

/*
 * Compose screens for the app's main page and its help dialog. HomeScreen keeps local state for
 * the connection flag, a busy flag, dialog visibility and a refresh counter. It reads login and
 * subscription flags from VpnManager and re-reads the connection state every 5 seconds. A tap on
 * the main button stores a callback in onPrepared, then asks Android for VPN permission. That
 * callback runs the connect or disconnect on an IO coroutine while a countdown effect runs, and
 * the effect ends when onEffectDone is invoked or its job is cancelled on failure.
 */
// ── screens ───────────────────────────────────────────────────────────────────

// ★ 在线支持弹窗：常见问题 + 留言表单（登录后可发）
@Composable
fun HelpDialog(onClose: () -> Unit) {
    // The scope is tied to the dialog, so a feedback send still in flight is cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The message draft; it is cleared only after a successful send, so a failed send keeps the
    // text for another try.
    var text by remember { mutableStateOf("") }
    // Status line under the field: empty hides it, otherwise it shows the error string from VpnApi
    // or the sent confirmation.
    var result by remember { mutableStateOf("") }
    // True while a send is running; it disables the button so one tap cannot post the same message
    // twice.
    var sending by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(L("Close", "關閉", "Tutup")) } },
        title = { Text(L("Help", "幫助", "Bantuan")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Question and answer pairs rendered in order; only the free hours value comes
                // from AppCfg, the rest is fixed text.
                val faqs = listOf(
                    "Invalid input when signing up" to "Use a real email and a password of at least 10 characters.",
                    "I forgot my password" to "Tap 'Forgot password?', enter your email, and we send a 6-digit code that works for 15 minutes. Check your spam folder.",
                    "I can't connect" to "Check your internet, make sure you still have free time, turn off other VPN or proxy apps (such as Clash), and allow the VPN permission when Android asks.",
                    "How does free time work?" to "Free users get ${AppCfg.freeHours} hours every day. The time restarts at midnight on your phone's clock and only counts while you are connected. New users also get one month free from the day they register.",
                    "How do I subscribe?" to "Open Upgrade, choose a plan and pay with Alipay, UnionPay or PayPal. Write your reference number in the payment note, then send a screenshot of the receipt. Premium usually starts within a few minutes. If Upgrade says 'Temporarily closed', it will open again soon.",
                    "I paid but Premium did not start" to "Open Upgrade and press 'Report a problem', then send your payment screenshot. We check it and activate Premium if it is correct.",
                    "Is my data private?" to "Traffic is encrypted with WireGuard and we do not keep logs of the websites you visit. No service can promise absolute security, so we only say what is true: the server stores your email, your devices and your connection times to run your account and count free time.",
                )
                faqs.forEach { (q, a) ->
                    Text(q, color = TextC, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(a, color = Muted, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                }
                // The feedback form is shown only to logged-in users; everyone else sees the hint
                // below instead.
                if (VpnManager.loggedIn) {
                    Text("Still need help?", color = TextC, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Field(text, { text = it }, "Describe your problem")
                    Spacer(Modifier.height(6.dp))
                    if (result.isNotEmpty()) {
                        Text(result, color = Muted, fontSize = 13.sp)
                        Spacer(Modifier.height(6.dp))
                    }
                    // sendFeedback returning null counts as success: the draft is cleared and the
                    // confirmation is shown. Any non-null string is shown as the error. The button
                    // needs at least 3 non-blank characters, so "  hi " (trimmed length 2) keeps
                    // it disabled.
                    OutlinedButton(
                        onClick = { scope.launch { sending = true; result = ""; result = VpnApi.sendFeedback(text.trim()) ?: run { text = ""; L("Sent. We will reply by email.", "已發送，我們會通過郵箱回覆你。", "Terkirim. Kami akan membalas via email.") }; sending = false } },
                        enabled = !sending && text.trim().length >= 3,
                    ) { Text(L("Send to support", "發送給客服", "Kirim ke dukungan")) }
                } else {
                    Text("Log in to send a message to support.", color = Muted, fontSize = 12.sp)
                }
            }
        },
        containerColor = CardBg,
    )
}

@Composable
fun HomeScreen(onSettings: () -> Unit, onLanguages: () -> Unit, onUpgrade: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded from the stored state, so the screen shows the last known connection before the poll
    // below runs.
    var connected by remember { mutableStateOf(VpnManager.isConnected(ctx)) }
    var busy by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    // ★ 允许未登录进入主页，连接等需登录的操作再提示登录
    var showLogin by remember { mutableStateOf(false) }
    // Incremented after a switch or a login; it is passed to UsageCard so that card sees a changed
    // value.
    var refreshTick by remember { mutableStateOf(0) }
    // Read once per composition; the main button's click uses this value, while the settings
    // button reads VpnManager directly.
    val loggedIn = VpnManager.loggedIn
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. Devices are fetched only for logged-in users,
    // and the summary only when none is cached.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            if (VpnManager.loggedIn) VpnManager.fetchDevices(ctx)
            if (VpnManager.summary == null) VpnManager.refreshSummary()
        }
    }
    // ★ 每 5 秒轮询同步连接状态
    LaunchedEffect(Unit) { while (true) { delay(5000); connected = VpnManager.isConnected(ctx) } }
    Column(Modifier.fillMaxSize()) {
        // ── header ──
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("ALTANIX", color = Color(T.textC), fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            IconBtn("?") { showHelp = true }
            Spacer(Modifier.width(8.dp))
            // ★ 日/夜主题快速切换（持久化到 SharedPreferences）
            IconBtn(if (T.night) "☀" else "🌙") { val n = !T.night; T.night = n; ctx.getSharedPreferences("altanix_cfg", MODE_PRIVATE).edit().putString("night_mode", if (n) "1" else "0").apply() }
            Spacer(Modifier.width(8.dp))
            // Settings requires login; without it the login dialog opens instead.
            IconBtn("⚙") { if (VpnManager.loggedIn) onSettings() else showLogin = true }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(14.dp))
            // ★ 用量卡片
            UsageCard(connected, refreshTick = refreshTick)
            Spacer(Modifier.height(16.dp))
            // ★ 中间大按钮：连接 / 断开，切换时有 3.5s 过渡效果
            var effectLeft by remember { mutableStateOf(0) }        // ★ 开关效果剩余秒数
            // The busy check drops repeat taps while a switch is running. The login check opens
            // the login dialog instead of switching.
            MainButton(connected, busy || effectLeft > 0, loggedIn, onClick = {
                if (!loggedIn) { showLogin = true; return@MainButton }
                if (busy) return@MainButton
                busy = true
                onPrepared = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // ★ 过渡效果：3.5s 内不断更新剩余秒数
                            val effectMs = 3500L
                            // Countdown starts at 4 and drops once per elapsed second: e=0 shows
                            // 4, e=1500 shows 3, e=3600 shows 1, and e≥4000 shows 0.
                            val effectSec = 4
                            val startTs = System.currentTimeMillis()
                            // Captured before the switch starts, so the effect commits the
                            // opposite of the state at tap time, even if polling changes connected
                            // meanwhile.
                            val targetConnected = !connected
                            val job = launch {
                                var finished = false
                                // This loop runs until onEffectDone is invoked, which commits the
                                // target state, saves it and updates the tile, or until the job is
                                // cancelled on failure.
                                onEffectDone = {
                                    finished = true
                                    connected = targetConnected
                                    VpnManager.saveConnected(ctx, targetConnected)
                                    EasyVpnService.tile(ctx)
                                }
                                while (!finished) {
                                    val e = System.currentTimeMillis() - startTs
                                    effectLeft = (effectSec - e / 1000).toInt().coerceAtLeast(0)
                                    // Frames are 40 ms during the first 450 ms, 60 ms within 450
                                    // ms of the 3500 ms mark, and 200 ms otherwise.
                                    delay(if (e < 450) 40L else if (effectMs - e < 450) 60L else 200L)
                                }
                            }
                            // The status display is turned off during the switch if it was on.
                            // After the effect ends it is set back to true either way.
                            val prev = FFI.getShowConnectionStatus()
                           if (connected) {
                               // Event counting and disconnect errors are swallowed; a thrown
                               // disconnect is treated as "ok", so the effect still waits for
                               // onEffectDone.
                               try { VpnManager.increaseEvents(ctx, 1) } catch (_: Exception) {}
                               if (prev) FFI.setShowConnectionStatus(false)
                               val verdict = try { VpnManager.disconnect(ctx) } catch (_: Exception) { "ok" }
                               // ★ 只在 subscription_expired 时清除连接状态并回调 onExpired；其它失败保持当前状态
                               if (verdict == "subscription_expired") {
                                   // Clearing the callback before cancelling keeps a late
                                   // invocation from committing the connected state.
                                   onEffectDone = null
                                   job.cancel()
                                   connected = false; VpnManager.saveConnected(ctx, false)
                                   VpnManager.onExpired?.invoke()
                               }
                            } else {
                                if (prev) FFI.setShowConnectionStatus(false)
                                // connect() 可能阻塞较久，放到单独协程里执行；失败时取消过渡效果并标记为未连接
                                scope.launch {
                                    // connect runs in its own coroutine so it does not hold up
                                    // this block. A false result cancels the effect, clears the
                                    // callback and stores disconnected.
                                    if (!VpnManager.connect(ctx)) { onEffectDone = null; job.cancel(); connected = false; VpnManager.saveConnected(ctx, false) }
                                }
                            }
                            // ★ 等过渡效果结束后再恢复状态显示并刷新
                            job.join()
                            // Runs after the effect job ends, whether it finished or was
                            // cancelled. It then re-reads the real connection and releases the
                            // button.
                            FFI.setShowConnectionStatus(true)
                            refreshTick++; connected = VpnManager.isConnected(ctx)
                            effectLeft = 0; busy = false
                        }
                    }
                }
                val perm = runCatching { VpnService.prepare(ctx) }.getOrNull()
                if (perm != null) VpnManager.permLauncher?.launch(perm) else onPrepared()
            })
            Spacer(Modifier.height(10.dp))
            // ★ 流量条
            TrafficBar(connected)
            // ★ 套餐已过期 → 按钮下方的小标签，点击打开升级/续费
            if (loggedIn && VpnManager.expired && VpnManager.plan.isNotBlank())
                // Shown only when logged in, expired and a plan name is present; a tap opens the
                // upgrade screen.
                Text(L("Subscription expired — tap to renew", "訂閱已過期 — 點此續訂", "Langganan berakhir — ketuk untuk memperbarui"), color = Color(T.cyan), fontSize = 12.sp, modifier = Modifier.clickable { onUpgrade() }.padding(top = 6.dp))
            Spacer(Modifier.height(6.dp))
            // ★ 局域网共享
            EasyVpnService.LanRow(connected)
            // ★ 底部价格说明按钮
            Spacer(Modifier.height(36.dp))
            GlowButton(L("How much does it cost?", "多少錢？", "Berapa harganya?"), Accent, 320.dp) { onUpgrade() }
            Spacer(Modifier.height(18.dp))
        }
    }
    // A successful login closes the dialog and bumps refreshTick so the usage card gets a new
    // value.
    if (showLogin) LoginDialog(ctx, onClose = { showLogin = false }, onOk = { showLogin = false; refreshTick++ })
    if (showHelp) HelpDialog { showHelp = false }
}

/**
 * "Continue with Google": gets an ID token through Credential Manager, signs in with it on the
 * server, saves the email like submit does, and loads home before leaving the sign-in screen,
 * whose scope ends with it. Failures go to the message line; working is cleared on every path.
 */
private suspend fun runAuth(
    context: Context,
    prefs: SharedPreferences,
    msg: MutableState<String>, isErr: MutableState<Boolean>,
    working: MutableState<Boolean>
) {
    try {
        val token = GoogleSignIn.idToken(context)
        val mail = GoogleSignIn.emailOf(token)
        Api.googleLogin(token, VpnManager.deviceFp(), mail)
        if (mail.isNotBlank()) prefs.edit().putString("email", mail).apply()
        say(msg, isErr, "", err = false)
        VpnManager.loadHome(); VpnManager.setLoggedIn(true)
    } catch (ex: ApiError) { say(msg, isErr, ex.message ?: "Error") }
    catch (ex: Exception) { say(msg, isErr, "Something went wrong.") }
    finally { setWorking(working, false) }
}

/** Picks the text for the phone's language: Chinese, Indonesian, else English. */
fun L(en: String, zh: String, id: String): String = when (Locale.getDefault().language) {
    "zh" -> zh
    "id", "in" -> id
    else -> en
}

/** Day/night colours of the second Home; night is the app's dark look. */
object T {
    var night by mutableStateOf(true)
    val textC: Long get() = if (night) 0xFFE8EEF9 else 0xFF0D1830
    val cyan: Long get() = if (night) 0xFF22D3EE else 0xFF0E7490
}

val Accent = Color(0xFF22D3EE)

/** Whether screens show the connection status line; hidden while a switch effect runs. */
object FFI {
    private var showStatus by mutableStateOf(true)
    fun getShowConnectionStatus(): Boolean = showStatus
    fun setShowConnectionStatus(v: Boolean) { showStatus = v }
}

@Composable
fun IconBtn(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(18.dp)).background(CardBg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(label, color = Color(T.textC), fontSize = 16.sp) }
}

/** Free time left (or premium date) and, unless hidden, the connection status. */
@Composable
fun UsageCard(connected: Boolean, refreshTick: Int) {
    LaunchedEffect(refreshTick) { if (refreshTick > 0) VpnManager.refreshSummary() }
    val left = VpnManager.summary?.optLong("seconds_remaining", VpnManager.secondsLeft) ?: VpnManager.secondsLeft
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp))
            .background(CardBg).border(1.dp, Border, RoundedCornerShape(16.dp)).padding(16.dp)
    ) {
        if (FFI.getShowConnectionStatus()) Text(
            if (connected) L("Connected", "已連接", "Terhubung") else L("Not connected", "未連接", "Tidak terhubung"),
            color = if (connected) Green else Muted, fontSize = 13.sp
        )
        Text(
            if (VpnManager.premium) VpnManager.premiumUntil else fmtClock(left),
            color = Color(T.textC), fontSize = 22.sp, fontWeight = FontWeight.SemiBold
        )
        Text(
            if (VpnManager.premium) L("Premium until", "高級版有效期至", "Premium hingga") else L("free time left today", "今日剩餘免費時間", "sisa waktu gratis hari ini"),
            color = Muted, fontSize = 12.sp
        )
        if (VpnManager.deviceCount > 0) Text(L("Devices: ", "設備：", "Perangkat: ") + VpnManager.deviceCount, color = Muted, fontSize = 12.sp)
    }
}

@Composable
fun MainButton(connected: Boolean, busy: Boolean, loggedIn: Boolean, onClick: () -> Unit) {
    val c = if (connected) Green else Blue
    Box(
        modifier = Modifier.size(180.dp).clip(RoundedCornerShape(90.dp)).background(c.copy(alpha = 0.15f))
            .border(6.dp, c, RoundedCornerShape(90.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            when {
                !loggedIn -> L("Log in", "登入", "Masuk")
                busy -> "..."
                connected -> L("Disconnect", "斷開", "Putuskan")
                else -> L("Connect", "連接", "Hubungkan")
            },
            color = Color(T.textC), fontSize = 20.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

/** Bytes received and sent through the tunnel, read once a second while connected. */
@Composable
fun TrafficBar(connected: Boolean) {
    var rx by remember { mutableStateOf(0L) }
    var tx by remember { mutableStateOf(0L) }
    LaunchedEffect(connected) {
        while (connected) {
            withContext(Dispatchers.IO) {
                runCatching { VpnManager.backend.getStatistics(VpnManager.tunnel) }.getOrNull()
            }?.let { rx = it.totalRx(); tx = it.totalTx() }
            delay(1000)
        }
    }
    if (connected) Text("↓ ${rx / 1024} KB   ↑ ${tx / 1024} KB", color = Muted, fontSize = 12.sp)
}

@Composable
fun GlowButton(text: String, color: Color, width: Dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier.width(width).height(48.dp).clip(RoundedCornerShape(24.dp))
            .background(color.copy(alpha = 0.18f)).border(1.dp, color, RoundedCornerShape(24.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Color(T.textC), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** Log-in form in a dialog; it signs in through submit, and onOk runs once logged in. */
@Composable
fun LoginDialog(ctx: Context, onClose: () -> Unit, onOk: () -> Unit) {
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("yeo", Context.MODE_PRIVATE) }
    val email = remember { mutableStateOf(prefs.getString("email", "") ?: "") }
    val pw = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val isErr = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val mode = remember { mutableStateOf(Mode.LOGIN) }
    val keep = remember { mutableStateOf(true) }
    val unused = remember { mutableStateOf("") }
    LaunchedEffect(VpnManager.loggedIn) { if (VpnManager.loggedIn) onOk() }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { submit(scope, working, email, msg, isErr, prefs, mode, pw, unused, keep, unused) },
                enabled = !working.value
            ) { Text(L("Log In", "登入", "Masuk"), color = LightBlue) }
        },
        dismissButton = { TextButton(onClick = onClose, content = CloseLabel) },
        title = { Text(L("Log in", "登入", "Masuk"), color = TextC) },
        text = {
            Column {
                Field(email.value, { email.value = it }, "Email address", keyboardType = KeyboardType.Email)
                Field(pw.value, { pw.value = it }, "Password", true)
                if (msg.value.isNotEmpty()) Text(msg.value, color = if (isErr.value) Red else Muted, fontSize = 13.sp)
            }
        },
        containerColor = CardBg
    )
}
