/*
 * VpnManager is a single process-wide controller that keeps Compose-observable state for sign-in,
 * remaining time, server choice and tunnel status, and drives one tunnel through the
 * org.amnezia.awg GoBackend. init must run first; restoreSession and loadHome then fill the state
 * from Api. connect asks ensureDevice for a session id and config, brings the tunnel up and starts
 * the countdown, resync and idle loops; disconnect and resetTunnel cancel those loops and bring it
 * down. The busy flag allows only one connect or disconnect at a time, and sessionId ties the
 * resync loop to the session that started it.
 */
package com.altanix.app

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject

/** The single controller: holds app state and drives the tunnel. */
object VpnManager {
    /**
     * Set only by init; prefs, deviceFp and the Vault calls read it, so calling them before init
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var app: Context
    /**
     * The Main dispatcher keeps state writes on the UI thread, and SupervisorJob stops one failed
     * job from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The same tunnel object is passed to every setState call. It ignores state callbacks, so
     * connected reflects only this class's own bookkeeping.
     */
    internal val tunnel: Tunnel = VpnManagerTunnel()
    /**
     * Set by init; tunnel calls made before init throw, and the callers catch them.
     */
    internal lateinit var backend: GoBackend

    var loggedIn by mutableStateOf(false)
    var connected by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var secondsLeft by mutableStateOf(0L)
    var serverName by mutableStateOf("Best available")
    var serverCode by mutableStateOf("")
    var servers by mutableStateOf<List<ServerItem>>(emptyList())
    /**
     * Null means "Best available"; it is persisted under "pick_id".
     */
    var pickId by mutableStateOf<Long?>(null)
    var premium by mutableStateOf(false)
    var premiumUntil by mutableStateOf("")
    var status by mutableStateOf("")
    var statusIsError by mutableStateOf(false)
    // Silent session restore in progress.
    var restoring by mutableStateOf(false)
    var restoreError by mutableStateOf("")
    // Free mode: the wallet reports mode "ads".
    var adsMode by mutableStateOf(false)
    // Welcome bonus days from the latest login (0 = none).
    var welcomeDays by mutableStateOf(0)
    // Wallet answer that the second Home's usage card shows; null until fetched.
    var summary by mutableStateOf<JSONObject?>(null)
    var deviceCount by mutableStateOf(0)
    // A plan on record that is no longer premium.
    var expired by mutableStateOf(false)
    var plan by mutableStateOf("")
    var onExpired: (() -> Unit)? = null
    // Launches Android's VPN permission screen; set by the Activity.
    var permLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Codes not listed here fall back to the raw code in loadHome; for example "BR" is shown as
     * "BR".
     */
    private val countries = mapOf(
        "SG" to "Singapore", "US" to "United States", "JP" to "Japan", "DE" to "Germany",
        "GB" to "United Kingdom", "HK" to "Hong Kong", "NL" to "Netherlands", "FR" to "France",
        "CA" to "Canada", "AU" to "Australia", "IN" to "India", "KR" to "South Korea",
    )

    /**
     * Set after a successful connect and cleared on teardown; the resync loop stops once it no
     * longer matches its own id.
     */
    internal var sessionId: Long? = null
    internal var tickJob: Job? = null
    internal var beatJob: Job? = null
    internal var idleJob: Job? = null

    /**
     * The offset includes daylight saving; for example UTC+8 gives 28,800,000 ms / 60000 = 480.
     */
    internal fun tzMin(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    // Device fingerprint from the Android ID; empty if it is missing or too short.
    fun deviceFp(): String {
        val aid = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
        // A 16-character id gives "android|<id>|yeo"; anything shorter than 8 characters yields an
        // empty string.
        return if (aid.length >= 8) "android|$aid|yeo" else ""
    }

    fun init(context: Context) {
        // Later calls are ignored, so the first context wins.
        if (::app.isInitialized) return
        app = context.applicationContext
        backend = GoBackend(app, NoopTunnelActionHandler())
        // -1 marks "no saved pick", because a missing long can only be read back as its default.
        val raw = prefs().getLong("pick_id", -1L)
        pickId = if (raw >= 0) raw else null
        // Returning user with a saved login → sign in in the background.
        restoring = Vault.load(app) != null
    }

    internal fun prefs(): SharedPreferences = app.getSharedPreferences("yeo", Context.MODE_PRIVATE)

    /** Silently re-login with the saved credentials. */
    suspend fun restoreSession() {
        val creds = Vault.load(app)
        if (creds == null) { restoring = false; return }
        restoring = true
        restoreError = ""
        try {
            Api.login(creds.first, creds.second)
            loggedIn = true
            loadHome()
        } catch (e: ApiError) {
            // A 401 means the saved credentials were rejected, so they are wiped and the next
            // launch does not retry them; other errors keep them.
            if (e.code == 401) {
                Vault.clear(app)
                restoreError = "Please sign in again."
            } else {
                restoreError = e.message ?: "Could not sign in."
            }
        } catch (e: Exception) {
            restoreError = "Could not sign in."
        }
        // Both catches swallow the error, so restoring is cleared on every path.
        restoring = false
    }

    /** Keep checked → seal the credentials on this device; unchecked → ensure nothing is stored. */
    fun rememberLogin(email: String, password: String, keep: Boolean) {
        if (keep) Vault.save(app, email, password) else Vault.clear(app)
    }

    fun say(text: String, error: Boolean = false) { status = text; statusIsError = error }

    /**
     * There are three independent blocks, so one failing does not skip the others. Only wallet
     * errors reach status, and exceptions that are not ApiError propagate to the caller.
     */
    suspend fun loadHome() {
        try {
            AppCfg.load()
            val w = Api.obj("GET", "/wallet?tz=${tzMin()}")
            secondsLeft = w.optLong("seconds_remaining", 0L)
            adsMode = w.optString("mode") == "ads"
        } catch (e: ApiError) { say(e.message ?: "Error", true) }
        try {
            val list = Api.arr("GET", "/vpn/servers")
            servers = (0 until list.length()).map {
                val o = list.getJSONObject(it)
                val code = o.optString("country"); val id = o.optLong("id")
                val city = countries[code] ?: code
                ServerItem(id, code, city, o.optString("city"),
                    o.optString("status") == "online")
            }
            // A pick survives only if it is still listed and online; an offline server also clears
            // the saved pick.
            val picked = servers.firstOrNull { it.id == pickId && it.online }
            if (picked == null && pickId != null) {   // saved pick is gone
                pickId = null; prefs().edit().remove("pick_id").apply()
            }
            serverName = picked?.country ?: "Best available"
            serverCode = picked?.code ?: ""
        } catch (_: ApiError) {}
        try { setPremium(Api.obj("GET", "/subscription/me")) } catch (_: ApiError) {}
    }

    fun setPremium(sub: JSONObject) {
        premium = sub.optBoolean("premium")
        premiumUntil = if (premium) niceDate(sub.optString("expires_at")) else ""
        plan = sub.optString("plan", "")
        expired = !premium && plan.isNotBlank()
    }

    fun selectServer(item: ServerItem?) {
        pickId = item?.id
        serverName = item?.country ?: "Best available"
        serverCode = item?.code ?: ""
        // Kotlin's apply returns the editor, and the trailing apply() writes asynchronously.
        prefs().edit().apply {
            if (item == null) remove("pick_id") else putLong("pick_id", item.id)
        }.apply()
        // Reconnecting makes ensureDevice send the new server_id. It is skipped while busy.
        if (connected && !busy) disconnect(thenReconnect = true)
    }

    fun resetTunnel() {
        if (busy) return
        busy = true
        // The loops are cancelled before the tunnel goes down, so the idle watch cannot start a
        // second disconnect.
        scope.launch { resetTunnelSteps() }
    }

    internal suspend fun resetTunnelIo() { tearDownTunnelForReset() }

    /** Registers this device for the picked server; returns the session id and tunnel config. */
    internal suspend fun ensureDevice(): Pair<Long, String> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("fp", deviceFp())
        // When there is no pick, server_id is omitted.
        pickId?.let { body.put("server_id", it) }
        val r = Api.obj("POST", "/vpn/connect", body)
        // Missing fields become 0 and "" through optLong and optString.
        r.optLong("session_id") to r.optString("config")
    }

    fun connect() {
        // Calls made while busy or already connected are dropped silently.
        if (!busy && !connected) {
            busy = true
            say("")
            // connectVpn reports failures in the status line and clears busy on every exit.
            scope.launch { connectVpn() }
        }
    }

    fun disconnect(thenReconnect: Boolean = false) {
        if (busy) return
        busy = true
        // finishDisconnect connects again only after busy is cleared; otherwise connect's own
        // guard would reject it.
        scope.launch { finishDisconnect(thenReconnect) }
    }

    internal fun startLoops(sid: Long) {
        // Earlier loops are cancelled so repeated connects do not stack countdowns.
        beatJob?.cancel()
        tickJob?.cancel()
        idleJob?.cancel()
        // Local countdown of the remaining time, the server heartbeat that corrects it and ends
        // the session when the time is up, and the watch that drops an unused tunnel.
        tickJob = scope.launch { tickLoop() }
        beatJob = scope.launch { heartbeatLoop(sid) }
        idleJob = scope.launch { idleWatch() }
    }

    private fun startIdleWatch() {
        idleJob?.cancel()
        // Drop the tunnel once the remaining time runs out.
        idleJob = scope.launch {
            while (isActive) {
                delay(1000L)
                // Checking busy avoids a clash with a connect or disconnect already in flight. The
                // break ends the loop after one disconnect.
                if (connected && !busy && !premium && secondsLeft <= 0L) {
                    disconnect()
                    break
                }
            }
        }
    }

    fun isConnected(ctx: Context): Boolean =
        connected && ctx.getSharedPreferences("altanix_cfg", Context.MODE_PRIVATE).getBoolean("connected", false)

    fun saveConnected(ctx: Context, b: Boolean) {
        ctx.getSharedPreferences("altanix_cfg", Context.MODE_PRIVATE).edit().putBoolean("connected", b).apply()
    }

    fun increaseEvents(ctx: Context, n: Int) {
        val p = ctx.getSharedPreferences("altanix_cfg", Context.MODE_PRIVATE)
        p.edit().putInt("events", p.getInt("events", 0) + n).apply()
    }

    suspend fun refreshSummary() {
        try { summary = Api.obj("GET", "/wallet?tz=${tzMin()}") } catch (_: ApiError) {}
    }

    suspend fun fetchDevices(ctx: Context) {
        init(ctx)
        try { deviceCount = Api.arr("GET", "/devices").length() } catch (_: ApiError) {}
    }

    /** Connects as the Home tab does and waits for the outcome; true once the tunnel is up. */
    suspend fun connect(ctx: Context): Boolean {
        init(ctx)
        withContext(Dispatchers.Main) { connect() }
        while (busy) delay(100)
        if (connected) onEffectDone?.invoke()
        return connected
    }

    /** Disconnects as the Home tab does; "subscription_expired" when the plan has run out. */
    suspend fun disconnect(ctx: Context): String {
        init(ctx)
        withContext(Dispatchers.Main) { disconnect() }
        while (busy) delay(100)
        if (expired) return "subscription_expired"
        onEffectDone?.invoke()
        return "ok"
    }

    fun logout() {
        // disconnect runs asynchronously, so the API logout and state clearing happen before the
        // tunnel is down.
        if (connected) disconnect()
        Api.logout()
        Vault.clear(app)
        loggedIn = false
        premium = false
        premiumUntil = ""
        // pickId and the saved "pick_id" are left in place.
        servers = emptyList()
        say("")
    }
}

// Writers that the top-level VPN and sign-in steps call; extensions, since the properties'
// own JVM setters already carry these names.
internal fun VpnManager.setConnected(v: Boolean) { connected = v }
internal fun VpnManager.setBusy(v: Boolean) { busy = v }
fun VpnManager.setLoggedIn(v: Boolean) { loggedIn = v }
fun VpnManager.setWelcomeDays(v: Int) { welcomeDays = v }
