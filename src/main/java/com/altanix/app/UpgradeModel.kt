/*
 * Holds Compose-observable state for a paid upgrade flow and runs its network steps on one
 * main-thread coroutine scope. load fetches plans, payment methods and the user's payments, then
 * sets `view`: "wait" when an order is submitted, "prem" when VpnManager reports premium,
 * otherwise "plans". choose and switchMethod create orders through POST /payments and start a QR
 * download, while sendReceipt, sendReport and cancel act on the current `order` and then reload.
 * The `working` flag keeps these five actions from overlapping: each returns early while it is
 * true and clears it in a finally block.
 */
package com.altanix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * State and actions for the upgrade flow: plans -> pay -> wait.
 */
object UpgradeModel {

    // ---- plan picker ----
    var view by mutableStateOf("loading")        // loading | error | prem | plans | pay | wait
    /**
     * Replaced as a whole on each successful load; nothing else writes it.
     */
    var plans by mutableStateOf<List<PlanItem>>(emptyList())
    var methods by mutableStateOf<List<MethodItem>>(emptyList())
    /**
     * Staged method that choose sends; after an order is created it is overwritten with the method
     * the server put on that order.
     */
    var method by mutableStateOf("alipay")
    /**
     * Current order; loadQr compares its id to drop QR results for an order that has since been
     * replaced.
     */
    var order by mutableStateOf<PayOrder?>(null)
    var qr by mutableStateOf<Bitmap?>(null)
    var qrState by mutableStateOf("loading")     // loading | ok | missing

    /**
     * Error text; for ApiError it is the exception message, otherwise a fixed sentence.
     */
    var msg by mutableStateOf("")
    var info by mutableStateOf("")               // progress text while working
    /**
     * Cleared when load starts and set by it when the latest payment was rejected; sendReceipt and
     * sendReport set it right after they start a reload.
     */
    var notice by mutableStateOf("")             // outcome shown on the plans screen
    var working by mutableStateOf(false)         // a request is in flight
    /**
     * Taken from payment.enabled, defaulting to true when that key is absent.
     */
    var paymentsOn by mutableStateOf(true)

    // ---- dispute ----
    var showReport by mutableStateOf(false)
    /**
     * Screenshot and note read once by sendReport and reset only after a successful send.
     */
    var reportUri by mutableStateOf<Uri?>(null)
    var reportNote by mutableStateOf("")

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main dispatcher means
     * every state write happens on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Methods the customer can actually pay with (enabled only). */
    fun enabledMethods(): List<String> = methods.filter { it.enabled }.map { it.id }

    /**
     * Load plans + method list + current subscription + any open order.
     */
    fun load() {
        // Reset before launching so the screen shows loading at once.
        view = "loading"
        msg = ""
        info = ""
        notice = ""
        scope.launch {
            try {
                // The two requests run one after another; either failing skips everything below
                // and ends in the error view.
                val plansData = Api.obj("GET", "/plans")
                val payments = Api.arr("GET", "/payments/mine")
                // A missing subscription object throws JSONException, which lands in the generic
                // catch.
                val sub = plansData.getJSONObject("subscription")
                VpnManager.setPremium(sub)

                val pl = plansData.getJSONArray("plans")
                val planItems = (0 until pl.length()).map { idx ->
                    val o = pl.getJSONObject(idx)
                    // Keyed by each key of the plan's prices object; a plan without prices gets an
                    // empty map.
                    val priceMap = HashMap<String, PriceItem>()
                    val pr = o.optJSONObject("prices")
                    if (pr != null) {
                        val ks = pr.keys()
                        while (ks.hasNext()) {
                            val id = ks.next()
                            val po = pr.getJSONObject(id)
                            // Missing fields fall back to opt defaults: empty strings, amount 0,
                            // enabled true.
                            priceMap[id] = PriceItem(
                                po.optString("currency"),
                                po.optLong("amount_minor"),
                                po.optString("qr_url"),
                                po.optBoolean("enabled", true),
                            )
                        }
                    }
                    // A plan without an id throws and fails the whole load.
                    PlanItem(o.getString("id"), o.optString("label"), o.optInt("days"), priceMap)
                }
                plans = planItems

                val methodItems = mutableListOf<MethodItem>()
                plansData.optJSONArray("methods")?.let { ma ->
                    for (mi in 0 until ma.length()) {
                        val m = ma.getJSONObject(mi)
                        methodItems.add(
                            MethodItem(
                                m.getString("id"),
                                m.optString("label"),
                                m.optBoolean("enabled", true),
                                m.optString("qr_url"),
                            )
                        )
                    }
                }
                // Fall back to Alipay when the server lists no methods.
                if (methodItems.isEmpty()) methodItems.add(MethodItem("alipay", "Alipay", true, ""))
                // After the fallback above this list is never empty, though it may hold only
                // disabled methods.
                methods = methodItems
                paymentsOn = plansData.getJSONObject("payment").optBoolean("enabled", true)

                // Keep the staged method if still offered, else the first offered.
                if (method !in enabledMethods()) {
                    // Example: staged "card" no longer enabled, enabled ids ["bank","alipay"], so
                    // method becomes "bank"; with no enabled ids it becomes "alipay" anyway.
                    method = if (enabledMethods().isNotEmpty()) enabledMethods()[0] else "alipay"
                }

                val all = (0 until payments.length()).map { parseOrder(payments.getJSONObject(it)) }
                // Only the first order with status "submitted" is shown for waiting.
                val open = all.find { it.status == "submitted" }
                // The rejection check looks only at the first entry in the server's order, not the
                // newest by any field.
                val last = all.firstOrNull()

                // Priority: an open order beats premium, which beats the plan list.
                if (open != null) {
                    order = open
                    view = "wait"
                } else if (VpnManager.premium) {
                    view = "prem"
                } else {
                    view = "plans"
                    if (last?.status == "rejected") {
                        notice = "Your last payment could not be confirmed: " +
                            (last.note ?: "please check the receipt")
                    }
                }
            } catch (e: ApiError) {
                // Both catches leave plans and methods as already assigned above, if they were
                // reached.
                msg = e.message ?: "Error"
                view = "error"
            } catch (e: Exception) {
                msg = "Something went wrong."
                view = "error"
            }
        }
    }

    /** Plan card tapped -> create an order with the CURRENT staged method. */
    fun choose(plan: String) {
        // Drops taps while another action is running.
        if (working) return
        working = true
        msg = ""
        info = ""
        scope.launch {
            try {
                val body = JSONObject().put("plan", plan).put("method", method)
                val o = Api.obj("POST", "/payments", body)
                val ord = parseOrder(o)
                order = ord
                // Adopts whatever method the server chose, which may differ from the one sent.
                method = ord.method
                view = "pay"
                // Launched separately so the QR download does not hold `working`; the finally
                // block clears it right away.
                scope.launch { loadQr(ord) }
            } catch (e: ApiError) {
                msg = e.message ?: "Error"
            } catch (e: Exception) {
                msg = "Something went wrong."
            } finally {
                working = false
            }
        }
    }

    /**
     * Pay-screen method tab -> switch. Creates a NEW order in the new method
     * (for the same plan) and cancels the old one (best effort).
     */
    fun switchMethod(m: String) {
        // No-op without an order, for the method already in use, or while busy.
        val cur = order ?: return
        if (m == cur.method || working) return
        working = true
        msg = ""
        info = ""
        scope.launch {
            try {
                val body = JSONObject().put("plan", cur.plan).put("method", m)
                val o = Api.obj("POST", "/payments", body)
                val newOrd = parseOrder(o)
                // Only ApiError from the cancel is ignored; any other exception jumps to the outer
                // catch before the state below changes, leaving the old order displayed.
                try { Api.obj("POST", "/payments/" + cur.id + "/cancel") } catch (_: ApiError) {}
                // Clears the old QR so it is never shown against the new order.
                qr = null
                qrState = "loading"
                order = newOrd
                method = newOrd.method
                scope.launch { loadQr(newOrd) }
            } catch (e: ApiError) {
                msg = e.message ?: "Error"
            } catch (e: Exception) {
                msg = "Something went wrong."
            } finally {
                working = false
            }
        }
    }

    /**
     * Load the order's QR: prefer the URL pinned on the ORDER, fall back to
     * the method's current URL. Ignored if the order changed meanwhile.
     */
    private suspend fun loadQr(o: PayOrder) {
        qr = null
        qrState = "loading"
        val m = methods.find { it.id == o.method }
        // Example: order qrUrl empty and method qrUrl set, so the method's URL is used; both empty
        // gives "missing" without a request.
        val url = when {
            o.qrUrl.isNotEmpty() -> o.qrUrl
            m != null && m.qrUrl.isNotEmpty() -> m.qrUrl
            else -> ""
        }
        if (url.isEmpty()) { qrState = "missing"; return }
        try {
            val bytes = Api.fetchBytes(url)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // If switchMethod replaced the order during the download, this result is discarded.
            if (order?.id == o.id) {
                // decodeByteArray returns null for bytes it cannot decode, which is treated as
                // missing.
                if (bmp != null) { qr = bmp; qrState = "ok" } else qrState = "missing"
            }
        } catch (e: Exception) {
            if (order?.id == o.id) qrState = "missing"
        }
    }

    // ---- Send receipt -------------------------------------------------------

    fun sendReceipt(ctx: Context, uri: Uri) {
        // Needs an order to attach the receipt to, and returns while busy.
        val ord = order ?: return
        if (working) return
        working = true; msg = ""; info = "Reading your receipt..."
        scope.launch {
            try {
                // The order's method is passed along; the reader's fields are copied into the
                // request body as-is.
                val rec = ReceiptReader.read(ctx, uri, ord.method)
                info = "Checking your payment..."

                val body = JSONObject()
                    .put("order_no", rec.orderNo)
                    .put("merchant_order_no", rec.merchantNo)
                    .put("amount", rec.amount)
                    .put("currency", rec.currency)
                    .put("payee", rec.payee)
                    .put("note", rec.note)
                    .put("raw_text", rec.rawText)
                    .put("edited_signs", rec.edited)
                    .put("image_b64", rec.imageB64)
                // paid_at is sent only when the reader found a value.
                if (rec.paidAt.isNotEmpty()) body.put("paid_at", rec.paidAt)

                val v = Api.obj("POST", "/payments/" + ord.id + "/receipt", body)
                val oc = v.optString("outcome")
                val m = v.optString("message")
                info = ""
                // "pass" and "suspect" both reload so the view follows the server; any other
                // outcome keeps the pay screen and shows the message.
                when (oc) {
                    "pass", "suspect" -> { load(); notice = m }
                    else -> { msg = m }   // mismatch: stay and retake
                }
            } catch (e: ApiError) {
                // info is cleared on every path so progress text never lingers beside an error.
                info = ""
                msg = e.message ?: "Error"
            } catch (e: Exception) {
                info = ""
                msg = "Something went wrong. Please try again."
            } finally {
                working = false
            }
        }
    }

    // ---- Dispute: send report -----------------------------------------------

    /** Submit a customer dispute with a note and an optional screenshot. */
    fun sendReport(ctx: Context) {
        // Same guards as sendReceipt: an order must exist and nothing else may be running.
        val ord = order ?: return
        if (working) return
        working = true; msg = ""; info = "Sending your report..."
        // Snapshot taken before launching so edits during the request do not change what is sent.
        val uri = reportUri
        val note = reportNote.trim()
        scope.launch {
            try {
                val body = JSONObject().put("note", note)
                // The image is attached only when a screenshot was picked.
                if (uri != null) body.put("image_b64", ReceiptReader.imageOnly(ctx, uri))
                Api.obj("POST", "/payments/" + ord.id + "/report", body)
                // Form reset happens only after success, so a failed send keeps the input for
                // retrying.
                showReport = false
                reportUri = null
                reportNote = ""
                load()
                notice = "Report sent. We will check it and activate Premium if your payment is correct."
            } catch (e: ApiError) {
                msg = e.message ?: "Error"
            } catch (e: Exception) {
                msg = "Something went wrong. Please try again."
            } finally {
                // Cleared in finally, unlike sendReceipt, so no catch needs to do it.
                info = ""
                working = false
            }
        }
    }

    fun cancel() {
        val ord = order ?: return
        if (working) return
        working = true
        scope.launch {
            // Every failure of the cancel request is ignored, and `working` is cleared before the
            // reload.
            try { Api.obj("POST", "/payments/" + ord.id + "/cancel") } catch (_: Exception) {} finally { working = false }
            // Reloads whether or not the cancel succeeded, letting the server's state decide the
            // screen.
            load()
        }
    }

    /** A payment as the server sends it; txn, note and verdict may be null. */
    fun parseOrder(o: JSONObject): PayOrder = PayOrder(
        o.getLong("id"), o.optString("plan"), o.optString("method"), o.optString("reference"),
        o.optLong("cny_fen"), o.optLong("usd_cents"), o.optNullable("txn"), o.optString("status"),
        o.optNullable("note"), o.optNullable("verdict"), o.optBoolean("reported"), o.optString("qr_url"),
    )

    private fun JSONObject.optNullable(k: String): String? = if (isNull(k)) null else optString(k)

    /**
     * Switches screens without a request, so plans and methods are those from the last load.
     */
    fun showPlans() { msg = ""; view = "plans" }
}
