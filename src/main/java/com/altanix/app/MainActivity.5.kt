/*
 * Compose screens for the app's main page and its help dialog. HomeScreen keeps local state for
 * the connection flag, a busy flag, dialog visibility and a refresh counter. It reads login and
 * subscription flags from VpnManager and re-reads the connection state every 5 seconds. A tap on
 * the main button stores a callback in onPrepared, then asks Android for VPN permission. That
 * callback runs the connect or disconnect on an IO coroutine while a countdown effect runs, and
 * the effect ends when onEffectDone is invoked or its job is cancelled on failure.
 */
package com.altanix.app

import android.content.Context.MODE_PRIVATE
import android.net.VpnService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val CardBg = Color(0xFF0D1830)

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
