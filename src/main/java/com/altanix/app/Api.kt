/*
 * Sends JSON requests to one backend and turns the replies into JSONObject or JSONArray values or
 * readable error messages. Every request helper goes through raw, which runs send on the IO
 * dispatcher. On a 401 it logs in again with the stored password and retries once, and any status
 * of 400 or more becomes an ApiError carrying errorText of the body. The volatile token, email and
 * password fields are shared state: the login methods set them, send reads the token for each
 * request, and logout clears all three.
 */
package com.altanix.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client for the backend API (HTTPS + bearer token). Re-logs in once with the
 *  remembered credentials when a request comes back 401. */
object Api {
    /** Server address; the api.base system property, read at start, points a run elsewhere. */
    val BASE: String = System.getProperty("api.base")?.takeIf { it.isNotBlank() } ?: "https://service.example"

    /**
     * Read by send on every call, replaced by each successful login and cleared by logout.
     */
    @Volatile var token: String? = null
    @Volatile var email: String? = null
    /**
     * Set only by login after a successful password login; while it is null, raw skips the 401
     * retry.
     */
    @Volatile private var password: String? = null

    /**
     * Returns the status with the body text, reading the error stream for codes of 400 or more, so
     * callers decide what counts as failure; only connection-level IOExceptions become an
     * ApiError, with code 0.
     */
    internal fun send(method: String, path: String, body: JSONObject?): Pair<Int, String> {
        return try {
            val c = URL(BASE + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.setRequestProperty("Accept", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // errorStream can be null when the server sent no error body, hence the safe calls and
            // orEmpty below.
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val txt = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            c.disconnect()
            code to txt
        } catch (e: IOException) {
            // No route to host / DNS / refused / timeout — never leak raw "failed to connect"
            throw ApiError("Cannot reach the Yeo server. Check your internet connection.")
        }
    }

    /** Turn the server's field-validation detail array into a plain sentence
     *  instead of showing the raw array or a field path. */
    private fun fieldError(d: Any?): String {
        return try {
            // A detail that is missing or not an array gets the generic message.
            val arr = d as? JSONArray ?: return "Please check what you typed and try again."
            for (i in 0 until arr.length()) {
                // The first entry whose loc mentions a known field decides the message, and the
                // checks run in order, so a loc of ["body","password"] gives the length message
                // even if later entries name email.
                val locStr = arr.getJSONObject(i).optJSONArray("loc")?.toString().orEmpty()
                when {
                    locStr.contains("password") -> return "Your password must be at least 10 characters long."
                    locStr.contains("email")    -> return "That email address does not look valid. Check for typos or spaces."
                    locStr.contains("code")     -> return "The code must be the 6 digits from the email."
                }
            }
            "Please check what you typed and try again."
        } catch (e: Exception) { "Please check what you typed and try again." }
    }

    /**
     * A string detail is shown as is; an empty or non-JSON body falls to "Request failed".
     */
    internal fun errorText(txt: String): String =
        try {
            val d = JSONObject(txt).opt("detail")
            if (d is String) d else fieldError(d)
        } catch (e: Exception) { "Request failed" }

    private suspend fun raw(method: String, path: String, body: JSONObject?): String = withContext(Dispatchers.IO) {
        var r = send(method, path, body)
        val e = email; val p = password
        // auto-reauth once on 401
        if (r.first == 401 && path != "/auth/login" && e != null && p != null) {
            // If this re-login fails, its ApiError propagates instead of the original 401.
            loginInternal(e, p)
            r = send(method, path, body)
        }
        if (r.first >= 400) throw ApiError(errorText(r.second), r.first)
        r.second
    }

    suspend fun obj(method: String, path: String, body: JSONObject? = null): JSONObject {
        val t = raw(method, path, body)
        // A blank successful body, such as a 204, becomes an empty object rather than a parse
        // error.
        return if (t.isBlank()) JSONObject() else JSONObject(t)
    }

    suspend fun arr(method: String, path: String): JSONArray {
        val t = raw(method, path, null)
        return if (t.isBlank()) JSONArray() else JSONArray(t)
    }

    internal fun loginInternal(e: String, p: String) {
        val r = send("POST", "/auth/login", JSONObject().put("email", e).put("password", p))
        if (r.first >= 400) throw ApiError(errorText(r.second), r.first)
        token = JSONObject(r.second).getString("access_token")
    }

    /** Logs in and remembers the credentials for re-login on 401. */
    suspend fun login(e: String, p: String) {
        withContext(Dispatchers.IO) {
            loginInternal(e, p)
            // Credentials are stored only after loginInternal returns, so a rejected login leaves
            // the previous email and password in place.
            email = e; password = p
        }
    }

    /** POST /auth/google — signs in with a Google ID token. No password is kept,
     *  so there is no automatic re-login afterwards. */
    suspend fun googleLogin(idToken: String, fp: String, mail: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("id_token", idToken)
            if (!fp.isBlank()) body.put("device_fp", fp)
            val r = send("POST", "/auth/google", body)
            if (r.first >= 400) throw ApiError(errorText(r.second), r.first)
            token = JSONObject(r.second).getString("access_token")
            // Clearing the password stops raw from attempting a password re-login for this
            // session.
            email = if (mail.isBlank()) null else mail
            password = null
        }
    }

    /** POST /auth/register — creates an account. Does NOT log in. */
    suspend fun register(e: String, p: String, referral: String, fp: String): JSONObject {
        val body = JSONObject().put("email", e).put("password", p)
        if (!referral.isBlank()) body.put("referral_code", referral.trim())
        if (!fp.isBlank()) body.put("device_fp", fp)
        return obj("POST", "/auth/register", body)
    }

    /** POST /auth/forgot — asks the server to email a reset code. */
    suspend fun forgot(e: String) {
        obj("POST", "/auth/forgot", JSONObject().put("email", e))
    }

    /** POST /auth/reset — the emailed code + a new password set the password.
     *  Validation errors get the friendly rewrite via errorText/fieldError. */
    suspend fun reset(e: String, code: String, newPassword: String) {
        obj("POST", "/auth/reset",
            JSONObject().put("email", e).put("code", code).put("new_password", newPassword))
    }

    /** Downloads a file from a relative path or a full URL. */
    suspend fun fetchBytes(urlOrPath: String): ByteArray = withContext(Dispatchers.IO) {
        try {
            // The "http" prefix also matches "https"; anything else is appended to BASE, and no
            // Authorization header is sent.
            val u = if (urlOrPath.startsWith("http")) urlOrPath else BASE + urlOrPath
            val c = URL(u).openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 20000
            // ApiError is not an IOException, so the catch below lets this message through
            // unchanged.
            if (c.responseCode != 200) { c.disconnect(); throw ApiError("Could not load the file.") }
            val b = c.inputStream.use { it.readBytes() }
            c.disconnect()
            b
        } catch (e: IOException) { throw ApiError("Cannot reach the Yeo server. Check your internet connection.") }
    }

    /**
     * Clearing email and password also turns off the automatic re-login in raw.
     */
    fun logout() { token = null; email = null; password = null }
}
