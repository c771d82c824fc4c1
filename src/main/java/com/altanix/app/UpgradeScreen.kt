/*
 * Upgrade tab, drawn from UpgradeModel's view: loading, error, prem (already premium), plans (pick
 * a method and a plan), pay (reference, QR, receipt upload, method switch, cancel) and wait (the
 * receipt is being checked). Report a problem sends a note and an optional screenshot. While
 * payments are off, only AppCfg's closed message is shown.
 */
package com.altanix.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Same card style as on the other tabs. The outer 6dp vertical padding spaces cards apart outside
 * the rounded clip, and the final 16dp padding insets the content.
 */
private val box = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp))
    .background(CardBg).border(1.dp, Border, RoundedCornerShape(16.dp)).padding(16.dp)

/** 9999 minor units in CNY give "¥99.99", in USD "$99.99". */
private fun money(minor: Long, currency: String) =
    (if (currency == "USD") "$" else "¥") + "%d.%02d".format(minor / 100, minor % 100)

@Composable
fun UpgradeScreen() {
    // All state read below lives in the UpgradeModel object, not in this composable, so it is kept
    // when the screen leaves composition. LaunchedEffect(Unit) calls load once each time the tab
    // enters composition.
    val m = UpgradeModel
    val ctx = LocalContext.current
    LaunchedEffect(Unit) { m.load() }
    // GetContent hands back null when the user backs out of the picker, so only a chosen image is
    // passed on. sendReceipt gets the application context, not the Activity.
    val receiptPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) m.sendReceipt(ctx.applicationContext, uri)
    }
    // The report screenshot is only stored in m.reportUri here, not sent. Backing out of the
    // picker leaves any earlier choice in place.
    val reportPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) m.reportUri = uri
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Text("Upgrade", color = TextC, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // Either switch being off hides everything below, including the notice, the current view
        // and its messages. The early return ends the column after the closed message.
        if (!AppCfg.upgradeOpen || !m.paymentsOn) {
            Text(AppCfg.closedMessage, color = Muted, fontSize = 14.sp); return@Column
        }
        if (m.notice.isNotEmpty()) Text(m.notice, color = Green, fontSize = 13.sp)
        // view is a plain string. A value other than the five handled here draws no view, but info
        // and msg below are still shown.
        when (m.view) {
            "loading" -> Text("Loading...", color = Muted, fontSize = 13.sp)
            "error" -> {
                Text(m.msg, color = Red, fontSize = 13.sp)
                TextButton(onClick = { m.load() }) { Text("Try again", color = LightBlue) }
            }
            "prem" -> Column(box) {
                Text("⭐ You are Premium", color = Green, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("Premium until ${VpnManager.premiumUntil}", color = TextC, fontSize = 14.sp)
                TextButton(onClick = { m.showPlans() }, content = SeeSubscriptionsLabel)
            }
            "plans" -> {
                // The chips only change m.method. Each plan's price is then looked up in p.prices
                // under that method id, and a missing entry shows "Not available with this
                // method".
                MethodChips(m.enabledMethods(), m.method) { m.method = it }
                m.plans.forEach { p ->
                    val price = p.prices[m.method]
                    Column(box) {
                        Text(p.label, color = TextC, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text("${p.days} days, unlimited time", color = Muted, fontSize = 12.sp)
                        Text(price?.let { money(it.minor, it.currency) } ?: "Not available with this method",
                            color = LightBlue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // Choose needs m.working to be false and a price whose enabled flag is
                        // true. With no price for the method, price?.enabled == true is false, so
                        // the button stays disabled.
                        Button(onClick = ChoosePlanAction(m, p), enabled = !m.working && price?.enabled == true,
                            colors = ButtonDefaults.buttonColors(containerColor = Blue), content = ChooseLabel)
                    }
                }
            }
            "pay" -> m.order?.let { o ->
                MethodChips(m.enabledMethods(), o.method) { m.switchMethod(it) }
                Column(box) {
                    // The amount follows the order's method. paypal shows usdCents in dollars and
                    // any other method shows cnyFen in yuan; for example, cnyFen 4800 gives
                    // "¥48.00".
                    Text("Pay " + if (o.method == "paypal") money(o.usdCents, "USD") else money(o.cnyFen, "CNY"),
                        color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Write this reference in the payment note:", color = Muted, fontSize = 12.sp)
                    Row {
                        Text(o.reference, color = LightBlue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = CopyReferenceAction(ctx, o)) { Text("Copy", color = LightBlue) }
                    }
                    // If qrState is "ok" but m.qr holds no bitmap, nothing is drawn. "missing"
                    // gives the failure line, and every other state counts as still loading.
                    when (m.qrState) {
                        "ok" -> m.qr?.let { Image(it.asImageBitmap(), "Payment QR code", Modifier.size(220.dp)) }
                        "missing" -> Text("The QR code could not be loaded.", color = Muted, fontSize = 12.sp)
                        else -> Text("Loading QR code...", color = Muted, fontSize = 12.sp)
                    }
                    Button(onClick = PickImageAction(receiptPicker), enabled = !m.working,
                        colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text("I paid - send the receipt screenshot") }
                    TextButton(onClick = { m.cancel() }) { Text("Cancel this order", color = Red) }
                    TextButton(onClick = { m.showPlans() }, content = BackToPlansLabel)
                }
                ReportForm(m, reportPicker::launch)
            }
            "wait" -> m.order?.let { o ->
                Column(box) {
                    Text("We are checking your payment", color = TextC, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("Reference ${o.reference}. Premium usually starts within a few minutes.", color = Muted, fontSize = 13.sp)
                }
                ReportForm(m, reportPicker::launch)
            }
        }
        if (m.info.isNotEmpty()) Text(m.info, color = Muted, fontSize = 13.sp)
        // On the error view, msg is already drawn at the top of that branch, so it is skipped here
        // to avoid showing it twice.
        if (m.msg.isNotEmpty() && m.view != "error") Text(m.msg, color = Red, fontSize = 13.sp)
    }
}

/**
 * Each chip's label comes from UpgradeModel.methods by id and falls back to the raw id when no
 * entry matches. The chip whose id equals current is drawn selected.
 */
@Composable
private fun MethodChips(ids: List<String>, current: String, onPick: (String) -> Unit) {
    Row {
        ids.forEach { id ->
            val label = UpgradeModel.methods.find { it.id == id }?.label ?: id
            FilterChip(selected = id == current, onClick = { onPick(id) }, label = { Text(label) },
                modifier = Modifier.padding(end = 6.dp))
        }
    }
}

/**
 * Declared on ColumnScope, so it is called inside the screen's column. While m.showReport is false
 * it draws only the button that opens the form, then returns; once the flag is set, the form
 * replaces that button.
 */
@Composable
private fun ColumnScope.ReportForm(m: UpgradeModel, pick: (String) -> Unit) {
    val ctx = LocalContext.current
    if (!m.showReport) {
        TextButton(onClick = { m.showReport = true }) { Text("Report a problem", color = LightBlue) }
        return
    }
    Column(box) {
        Text("Report a problem", color = TextC, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Field(m.reportNote, ReportNoteChanged(m), "What went wrong?")
        // PickImageLabel(m) gives a composable that is applied to this, the button's RowScope.
        OutlinedButton(onClick = { pick("image/*") }) { PickImageLabel(m)(this) }
        Button(onClick = SendReportAction(m, ctx), enabled = !m.working,
            colors = ButtonDefaults.buttonColors(containerColor = Blue), content = SendSupportLabel)
        TextButton(onClick = HideReportAction(m), content = CloseLabel)
    }
}
