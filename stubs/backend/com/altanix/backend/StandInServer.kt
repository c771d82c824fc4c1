/*
 * Stand-in for the app's backend server (not part of this project): a small in-memory HTTP server
 * on localhost for every path the app calls, and the UDP handshake responder that the AWG
 * stand-in talks to. Errors are {"detail": message} with the status code. Reset codes and support
 * messages are printed to its log. Alipay's QR code is a PNG made with ZXing. A receipt is checked
 * against its order's amount and reference; one that matches only marks the order submitted for a
 * person to check: payments are never marked paid.
 */
package com.altanix.backend

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) {
    class Fail(val code: Int, val detail: Any) : Exception(detail.toString())
    class User(val email: String, var password: String?, val code: String) {
        var secondsLeft = 7 * 3600L
        /** The free month that sign-up grants; premium users' time is not counted. */
        var premiumUntil = 0L
        val premium get() = premiumUntil > System.currentTimeMillis()
        val devices = LinkedHashMap<Long, JSONObject>()
    }

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<Long, Pair<User, Long>>()
    private val orders = ConcurrentHashMap<Long, Pair<User, JSONObject>>()
    val resetCodes = ConcurrentHashMap<String, String>()
    val supportMessages = mutableListOf<String>()
    val serverKeys = KeyPair()
    private val live = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /** Bound but never answers: the port a blocked network leaves dead. */
    private val dead = DatagramSocket(0, InetAddress.getLoopbackAddress())
    var offerLivePort = true
    var latestVersion = "1.0"
    /** Days of Premium that sign-up grants (free_month_days). */
    var freeMonthDays = 30
    /** /app/config's announcement (none while its text is blank) and upgrade switch; -Dbackend.* sets them at start. */
    var announcementId = Integer.getInteger("backend.announcementId", 1)
    var announcement: String = System.getProperty("backend.announcement", "")
    var upgradeOpen = System.getProperty("backend.upgradeOpen", "true").toBoolean()
    var upgradeClosedMessage: String = System.getProperty("backend.upgradeClosedMessage", "")
    /** The server_id of the last /vpn/connect (null when it named none). */
    @Volatile var lastServerId: Long? = null
    private var nextId = 1L
    @Synchronized private fun id() = nextId++

    val base get() = "http://127.0.0.1:${http.address.port}"

    fun start(): StandInServer {
        http.createContext("/") { ex ->
            val (code, body) = try { 200 to if (ex.requestURI.path == "/qr/alipay.png") qrPng() else route(ex) } catch (f: Fail) {
                f.code to JSONObject().put("detail", f.detail).toString()
            } catch (e: Exception) { 500 to JSONObject().put("detail", "Server error").toString() }
            val b = if (body is ByteArray) body else body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json")
            ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        http.start()
        Thread({
            val buf = ByteArray(256)
            while (!live.isClosed) try {
                val p = DatagramPacket(buf, buf.size); live.receive(p)
                if (String(p.data, 0, p.length).startsWith("HS ")) {
                    val r = "HS-OK ${serverKeys.publicKey.toBase64()}".toByteArray()
                    live.send(DatagramPacket(r, r.size, p.socketAddress))
                }
            } catch (_: Exception) {}
        }, "handshake").apply { isDaemon = true }.start()
        return this
    }

    fun stop() { http.stop(0); live.close(); dead.close() }

    private fun route(ex: HttpExchange): String {
        val m = ex.requestMethod; val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        when ("$m $path") {
            "POST /auth/register" -> return register(b).toString()
            "POST /auth/login" -> {
                val u = users[b.optString("email").lowercase()]
                if (u == null || u.password != b.optString("password")) throw Fail(401, "Wrong email or password.")
                return token(u)
            }
            "POST /auth/forgot" -> {
                users[b.optString("email").lowercase()]?.let {
                    val c = "%06d".format((0..999999).random()); resetCodes[it.email] = c
                    println("[backend] reset code for ${it.email}: $c")
                }
                return "{}"
            }
            "POST /auth/reset" -> {
                val e = b.optString("email").lowercase()
                if (!b.optString("code").matches(Regex("\\d{6}"))) throw Fail(422, JSONArray().put(JSONObject().put("loc", JSONArray().put("body").put("code"))))
                if (resetCodes[e] == null || resetCodes[e] != b.optString("code")) throw Fail(400, "That code is wrong or has expired.")
                checkPassword(b.optString("new_password"))
                users.getValue(e).password = b.optString("new_password"); resetCodes.remove(e)
                return "{}"
            }
            "POST /auth/google" -> {
                val claims = try {
                    JSONObject(String(Base64.getUrlDecoder().decode(b.getString("id_token").split(".")[1])))
                } catch (_: Exception) { throw Fail(401, "Google sign-in could not be verified.") }
                val e = claims.optString("email").lowercase()
                if (e.isBlank()) throw Fail(401, "Google sign-in could not be verified.")
                return token(users.getOrPut(e) { User(e, null, code()) })
            }
            "GET /app/config" -> return JSONObject().put("free_hours_per_day", 7).put("upgrade_open", upgradeOpen)
                .put("idle_minutes", 5).apply {
                    if (upgradeClosedMessage.isNotBlank()) put("upgrade_closed_message", upgradeClosedMessage)
                    if (announcement.isNotBlank()) put("announcement", JSONObject().put("id", announcementId).put("text", announcement))
                }.toString()
            "GET /app/version" -> return JSONObject().put("latest", latestVersion).put("notes", "Faster connecting.").toString()
        }
        val u = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""]
            ?: throw Fail(401, "Please sign in.")
        when {
            m == "GET" && path == "/wallet" -> return JSONObject().put("seconds_remaining", u.secondsLeft).put("mode", "free").toString()
            m == "GET" && path == "/vpn/servers" -> return JSONArray()
                .put(JSONObject().put("id", 1).put("country", "SG").put("city", "Singapore").put("status", "online"))
                .put(JSONObject().put("id", 2).put("country", "JP").put("city", "Tokyo").put("status", "online"))
                .put(JSONObject().put("id", 3).put("country", "DE").put("city", "Frankfurt").put("status", "offline")).toString()
            m == "GET" && path == "/subscription/me" -> return sub(u).toString()
            m == "GET" && path == "/referral/me" -> return JSONObject().put("code", u.code).toString()
            m == "GET" && path == "/devices" -> return JSONArray(u.devices.values).toString()
            m == "POST" && path == "/devices" -> {
                if (b.optString("wg_public_key").isBlank()) throw Fail(422, "A device needs its public key.")
                val d = JSONObject().put("id", id()).put("name", b.optString("name")).put("platform", b.optString("platform"))
                u.devices[d.getLong("id")] = d; return d.toString()
            }
            m == "DELETE" && path.startsWith("/devices/") -> {
                u.devices.remove(path.substringAfterLast("/").toLongOrNull()) ?: throw Fail(404, "Device not found")
                return "{}"
            }
            m == "POST" && path == "/vpn/connect" -> return connect(u, b).toString()
            m == "POST" && path == "/vpn/heartbeat" -> {
                val s = sessions[b.optLong("session_id")] ?: throw Fail(404, "Session not found")
                val now = System.currentTimeMillis()
                if (!u.premium) u.secondsLeft = (u.secondsLeft - (now - s.second) / 1000).coerceAtLeast(0)
                sessions[b.optLong("session_id")] = u to now
                return JSONObject().put("seconds_remaining", u.secondsLeft)
                    .put("state", if (u.premium || u.secondsLeft > 0) "active" else "time_up").toString()
            }
            m == "POST" && path == "/vpn/disconnect" -> { sessions.remove(b.optLong("session_id")); return "{}" }
            m == "POST" && path == "/support/message" -> {
                val t = b.optString("message").trim()
                if (t.isEmpty()) throw Fail(422, "Please write your message.")
                synchronized(supportMessages) { supportMessages += t }
                println("[backend] support message from ${u.email}: $t"); return "{}"
            }
            m == "GET" && path == "/plans" -> return plans().put("subscription", sub(u)).toString()
            m == "GET" && path == "/payments/mine" -> return JSONArray(orders.values.filter { it.first == u }.map { it.second }.reversed()).toString()
            m == "POST" && path == "/payments" -> {
                val plan = plans().getJSONArray("plans").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    .find { it.getString("id") == b.optString("plan") } ?: throw Fail(404, "Plan not found.")
                val price = plan.getJSONObject("prices").optJSONObject(b.optString("method")) ?: throw Fail(400, "That payment method is not available.")
                val o = JSONObject().put("id", id()).put("plan", plan.getString("id")).put("method", b.optString("method"))
                    .put("reference", "YEO-" + UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase())
                    .put("cny_fen", if (price.getString("currency") == "CNY") price.getLong("amount_minor") else 0)
                    .put("usd_cents", if (price.getString("currency") == "USD") price.getLong("amount_minor") else 0)
                    .put("txn", JSONObject.NULL).put("status", "pending").put("note", JSONObject.NULL)
                    .put("verdict", JSONObject.NULL).put("reported", false).put("qr_url", "")
                orders[o.getLong("id")] = u to o; return o.toString()
            }
            m == "POST" && path.startsWith("/payments/") -> {
                val o = orders[path.split("/")[2].toLongOrNull()]?.takeIf { it.first == u }?.second ?: throw Fail(404, "Payment not found.")
                when (path.substringAfterLast("/")) {
                    "cancel" -> o.put("status", "cancelled")
                    "report" -> {
                        if (b.optString("note").isBlank() && !b.has("image_b64")) throw Fail(422, "Please describe the problem or add a screenshot.")
                        o.put("reported", true).put("status", "submitted").put("note", b.optString("note"))
                    }
                    "receipt" -> return receipt(o, b).toString()
                    else -> throw Fail(404, "Not found")
                }
                return o.toString()
            }
        }
        throw Fail(404, "Not found")
    }

    /** The receipt's amount must be the order's price in its currency, and its note or text must hold the order's reference. */
    private fun receipt(o: JSONObject, b: JSONObject): JSONObject {
        val cny = o.getLong("cny_fen") > 0
        val want = if (cny) o.getLong("cny_fen") else o.getLong("usd_cents")
        val currency = if (cny) "CNY" else "USD"
        val got = b.optString("amount").toBigDecimalOrNull()?.movePointRight(2)?.toLong()
        val ref = o.getString("reference")
        val wrong = mutableListOf<String>()
        if (got != want || b.optString("currency") != currency) wrong += "the amount should be %s %d.%02d".format(currency, want / 100, want % 100)
        if (ref !in b.optString("note").uppercase() && ref !in b.optString("raw_text").uppercase()) wrong += "the payment note should hold $ref"
        if (wrong.isNotEmpty()) return JSONObject().put("outcome", "mismatch")
            .put("message", "This receipt does not match the order: ${wrong.joinToString(" and ")}.")
        o.put("status", "submitted")
        return JSONObject().put("outcome", "suspect").put("message", "Thank you. Your payment is being checked.")
    }

    /** The Alipay payee's QR code, black on white with a quiet zone, as PNG bytes. */
    private fun qrPng(): ByteArray {
        val m = QRCodeWriter().encode("ALIPAY-PAYEE:altanix-stand-in", BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun code() = UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(8).uppercase()

    private fun checkPassword(p: String) {
        if (p.length < 10) throw Fail(422, JSONArray().put(JSONObject().put("loc", JSONArray().put("body").put("password"))))
    }

    private fun register(b: JSONObject): JSONObject {
        val e = b.optString("email").trim().lowercase()
        if (!e.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(422, JSONArray().put(JSONObject().put("loc", JSONArray().put("body").put("email"))))
        checkPassword(b.optString("password"))
        if (users.containsKey(e)) throw Fail(400, "That email already has an account. Please log in.")
        val ref = b.optString("referral_code")
        if (ref.isNotEmpty() && users.values.none { it.code == ref }) throw Fail(400, "That invite code was not found.")
        users[e] = User(e, b.getString("password"), code()).also { if (freeMonthDays > 0) it.premiumUntil = System.currentTimeMillis() + freeMonthDays * 86_400_000L }
        return JSONObject().put("email", e).put("free_month_days", freeMonthDays)
    }

    private fun token(u: User): String {
        val t = UUID.randomUUID().toString(); tokens[t] = u
        return JSONObject().put("access_token", t).toString()
    }

    private fun connect(u: User, b: JSONObject): JSONObject {
        if (!u.devices.containsKey(b.optLong("device_id"))) throw Fail(404, "Device not found")
        lastServerId = if (b.has("server_id")) b.getLong("server_id") else null
        if (!u.premium && u.secondsLeft <= 0) throw Fail(403, "Today's free time is finished. It restarts at midnight.")
        val sid = id(); sessions[sid] = u to System.currentTimeMillis()
        val ports = JSONArray().put(dead.localPort)
        if (offerLivePort) ports.put(live.localPort)
        val awg = JSONObject().put("ports", ports)
        listOf("jc" to 4, "jmin" to 40, "jmax" to 70, "s1" to 0, "s2" to 0, "h1" to 1, "h2" to 2, "h3" to 3, "h4" to 4)
            .forEach { (k, v) -> awg.put(k, v) }
        return JSONObject().put("session_id", sid).put("endpoint", "127.0.0.1:${dead.localPort}")
            .put("server_public_key", serverKeys.publicKey.toBase64()).put("address", "10.8.0.${2 + sid % 200}/32")
            .put("dns", "1.1.1.1").put("allowed_ips", "0.0.0.0/0").put("persistent_keepalive", 25).put("awg", awg)
    }

    private fun sub(u: User) = JSONObject().put("premium", u.premium).put("plan", if (u.premiumUntil > 0) "Free month" else "")
        .put("expires_at", Instant.ofEpochMilli(u.premiumUntil).atOffset(ZoneOffset.UTC).toString())

    private fun plans() = JSONObject()
        .put("payment", JSONObject().put("enabled", true))
        .put("methods", JSONArray().put(JSONObject().put("id", "alipay").put("label", "Alipay").put("qr_url", "/qr/alipay.png"))
            .put(JSONObject().put("id", "paypal").put("label", "PayPal")))
        .put("plans", JSONArray().put(JSONObject().put("id", "m1").put("label", "1 month").put("days", 30)
            .put("prices", JSONObject().put("alipay", JSONObject().put("currency", "CNY").put("amount_minor", 4800))
                .put("paypal", JSONObject().put("currency", "USD").put("amount_minor", 699)))))

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val s = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("[backend] stand-in listening on ${s.base}")
            Thread.currentThread().join()
        }
    }
}
