/*
 * Update check: asks the server for the newest app version and, when it is newer than the
 * installed one, shows a dialog that opens the download page.
 */
package com.altanix.app

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

class UpdateInfo(val version: String, val notes: String)

/** The newer version the server offers, or null when there is none or the check fails. */
suspend fun checkUpdate(ctx: Context): UpdateInfo? = try {
    val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    val r = Api.obj("GET", "/app/version?platform=android")
    val latest = r.optString("latest")
    if (latest.isNotBlank() && newer(latest, installed)) UpdateInfo(latest, r.optString("notes")) else null
} catch (_: Exception) { null }

/** Dotted versions compared part by part as numbers: "1.10" is newer than "1.9". */
internal fun newer(a: String, b: String): Boolean {
    val x = a.split(".").map { it.toIntOrNull() ?: 0 }
    val y = b.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

@Composable
fun UpdateDialog(u: UpdateInfo, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(OpenDownloadAction(ctx, onDismiss)) { Text("Download", color = LightBlue) } },
        dismissButton = { TextButton(onClick = onDismiss, content = CloseLabel) },
        title = UpdateAvailableLabel,
        text = { Text("Version ${u.version}" + if (u.notes.isNotBlank()) "\n\n${u.notes}" else "", color = Muted) },
        containerColor = CardBg
    )
}

/** Puts the text on the clipboard. */
fun copyToClipboard(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    cm.setPrimaryClip(android.content.ClipData.newPlainText("text", text))
}
