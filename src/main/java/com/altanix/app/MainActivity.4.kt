/*
 * Runs the account form's single submit action, which logs in, signs up, requests a reset code or
 * sets a new password, depending on the current Mode. Form fields live in Compose MutableState
 * holders that small private helpers read and write, so the launched coroutine sees the values
 * current when it runs. submit refuses to start while a request is in flight, shows "Please
 * wait...", then makes the network calls in the given scope. Each failure becomes an error
 * message, and the finally block clears the working flag.
 */
package com.altanix.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setWorking(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setKeepSignedIn(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setOtherFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readMode(state: MutableState<Mode>) = state.value
private fun readEmail(state: MutableState<String>) = state.value
private fun readPassword(state: MutableState<String>) = state.value
private fun readCode(state: MutableState<String>) = state.value
private fun readReferral(state: MutableState<String>) = state.value
private fun readMessage(state: MutableState<String>) = state.value
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun readKeepSignedIn(state: MutableState<Boolean>) = state.value
private fun readWorking(state: MutableState<Boolean>) = state.value
private fun readOtherFlag(state: MutableState<Boolean>) = state.value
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
                    setPassword(pw, ""); VpnManager.setLoggedIn(true); VpnManager.loadHome()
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
