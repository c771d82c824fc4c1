package com.altanix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

/**
 * Reads payment receipt screenshots with Google ML Kit on-device text recognition
 * and parses the receipt fields from the recognized text.
 */
object ReceiptReader {
    private val EDITORS = listOf("photoshop", "snapseed", "picsart", "meitu", "pixlr",
        "gimp", "lightroom", "canva", "faceu", "vsco", "美图", "醒图")
    private val LONG_DIGITS = Regex("\\d{12,40}")
    /**
     * Needs exactly two decimals and an optional sign and currency mark, so "-¥1,234.56" gives
     * groups "-", "¥" and "1,234.56", while a bare "12" never matches.
     */
    private val MONEY = Regex("([-+]?)\\s*([¥￥$]?)\\s*(\\d{1,6}(?:,\\d{3})*\\.\\d{2})")
    private val DATE_ZH = Regex("(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})日?\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2}))?")
    private val DATE_EN = Regex("([A-Za-z]{3,9})\\.?\\s+(\\d{1,2}),?\\s+(\\d{4}),?\\s*(?:at\\s+)?(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AaPp][Mm])?")
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    /**
     * Group 1 holds whatever follows the label on the same line, which may be empty when the value
     * sits on the next line.
     */
    private val PAYEE_LABEL = Regex("^\\s*(?:收款方全称|收款方|收款人|商家名称|商家|Full name of payee|Payee|Merchant|Paid to|Sent to)\\s*[:：]?\\s*(.*)$", RegexOption.IGNORE_CASE)
    // Payment reference codes look like YEO-XXXXXX (6 letters or digits).
    private val REF_RE = Regex("YEO[- ]?([A-Z0-9]{6})", RegexOption.IGNORE_CASE)

    /** Decode with inSampleSize down-scaling so the longest side <= maxSide. */
    fun decode(ctx: Context, uri: Uri, maxSide: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ApiError("Could not open that picture. Please choose a screenshot.")
        var sample = 1
        // Doubles the sample until the longest side fits; for 4000x3000 with maxSide 2600, 4000/1
        // > 2600 gives 2, then 4000/2 = 2000 stops, so the bitmap decodes at 2000x1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second stream is opened because the bounds pass used up the first one.
        return ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw ApiError("Could not open that picture. Please choose a screenshot.")
    }

    fun jpegB64(bitmap: Bitmap): String {
        // Caps the longest side at 1280 whatever the decode size; 2000x1500 gives f = 0.64 and so
        // 1280x960, and coerceAtLeast keeps a very thin image from reaching zero width or height.
        val scaled = if (maxOf(bitmap.width, bitmap.height) > 1280) {
            val f = 1280f / maxOf(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt().coerceAtLeast(1),
                (bitmap.height * f).toInt().coerceAtLeast(1), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
        // NO_WRAP leaves out line breaks, so the string is one unbroken line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** True if EXIF Software names a known edit tool (best-effort; metadata can be stripped). */
    fun editedSigns(ctx: Context, uri: Uri): Boolean = try {
        // A missing stream or Software tag becomes an empty string, which matches no entry, so the
        // result is false.
        val sw = ctx.contentResolver.openInputStream(uri)?.use { ExifInterface(it).getAttribute(ExifInterface.TAG_SOFTWARE) }?.lowercase() ?: ""
        EDITORS.any { sw.contains(it) }
    } catch (e: Exception) { false }

    private suspend fun ocr(bitmap: Bitmap): String = suspendCancellableCoroutine { cont ->
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        // Rotation 0 means the bitmap is read as stored, with no EXIF orientation applied; the
        // coroutine resumes from whichever listener fires.
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { cont.resume(it.text) }
            .addOnFailureListener { cont.resumeWithException(it) }
            .addOnCompleteListener { recognizer.close() }
    }

    /** Decodes the picture (longest side at most 1600) and returns it as a base64 JPEG, without OCR. */
    suspend fun imageOnly(ctx: Context, uri: Uri): String = withContext(Dispatchers.Default) {
        jpegB64(decode(ctx, uri, 1600))
    }

    /** Decode -> OCR -> image -> signs check; returns the receipt payload. */
    suspend fun read(ctx: Context, uri: Uri, method: String): ReceiptData {
        val bitmap = withContext(Dispatchers.Default) { decode(ctx, uri, 2600) }
        // Any recognition failure reaches the user as one ApiError, and the cause is dropped.
        val text = try { ocr(bitmap) } catch (e: Exception) {
            throw ApiError("Could not read the text in that picture. Please try again or press Report.")
        }
        val image = withContext(Dispatchers.Default) { jpegB64(bitmap) }
        // The EXIF check reads the original uri and not the decoded bitmap, because decoding drops
        // metadata.
        val signs = withContext(Dispatchers.IO) { editedSigns(ctx, uri) }
        // The OCR text is capped at 6000 characters before parsing, and the capped text is also
        // what ReceiptData stores.
        return parse(text.take(6000), method, image, signs)
    }

    private fun deviceOffset(): String {
        // Uses the offset at the current moment, daylight saving included; 330 minutes gives
        // "+05:30" and -210 gives "-03:30".
        val mins = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        val sign = if (mins >= 0) "+" else "-"
        return sign + String.format("%02d:%02d", abs(mins) / 60, abs(mins) % 60)
    }

    /** Parses the recognized text into receipt fields. */
    fun parse(text: String, method: String, imageB64: String, edited: Boolean): ReceiptData {
        val longDigits = LONG_DIGITS.findAll(text).map { it.value }.toList()
        var txId: String; var altId: String
        // For paypal the id is the first 17-character upper-case token that has at least one digit
        // and one letter, so an all-digit run of 17 is skipped.
        if (method == "paypal") { txId = Regex("\\b[A-Z0-9]{17}\\b").findAll(text).map { it.value }.firstOrNull { it.any(Char::isDigit) && it.any(Char::isLetter) } ?: ""; altId = "" }
        else if (method == "unionpay") { txId = longDigits.maxByOrNull { it.length } ?: ""; altId = "" }
        else { txId = longDigits.firstOrNull { it.length == 28 } ?: longDigits.firstOrNull() ?: ""; altId = longDigits.firstOrNull { it != txId && it.length in 16..32 } ?: "" }

        val moneyHits = MONEY.findAll(text).toList()
        // A hit carrying a sign or currency mark wins over an earlier bare number; with none of
        // those, the first number found is used.
        val paid = moneyHits.firstOrNull { it.groupValues[1].isNotEmpty() || it.groupValues[2].isNotEmpty() } ?: moneyHits.firstOrNull()
        val amount = paid?.groupValues?.get(3)?.replace(",", "") ?: ""

        // Non-paypal times are always stamped +08:00, whatever the device zone is.
        val offset = if (method == "paypal") deviceOffset() else "+08:00"
        var paidAt = ""
        // The numeric form is tried first, and the English form only when it finds nothing;
        // missing seconds become 00.
        DATE_ZH.find(text)?.let { g ->
            val seconds = if (g.groupValues[6].isEmpty()) 0 else g.groupValues[6].toInt()
            paidAt = "%04d-%02d-%02dT%02d:%02d:%02d%s".format(g.groupValues[1].toInt(), g.groupValues[2].toInt(), g.groupValues[3].toInt(), g.groupValues[4].toInt(), g.groupValues[5].toInt(), seconds, offset)
        } ?: DATE_EN.find(text)?.let { g ->
            val mi = MONTHS.indexOf(g.groupValues[1].lowercase().take(3))
            if (mi >= 0) {
                var h = g.groupValues[4].toInt(); val ap = g.groupValues[7].lowercase()
                // "2:05 PM" becomes 14:05 and "12:30 AM" becomes 00:30; with no marker the hour
                // stays as read.
                if (ap == "pm" && h < 12) h += 12; if (ap == "am" && h == 12) h = 0
                val seconds = if (g.groupValues[6].isEmpty()) 0 else g.groupValues[6].toInt()
                paidAt = "%04d-%02d-%02dT%02d:%02d:%02d%s".format(g.groupValues[3].toInt(), mi + 1, g.groupValues[2].toInt(), h, g.groupValues[5].toInt(), seconds, offset)
            }
        }

        var payee = ""
        text.lines().forEachIndexed { i, line ->
            if (payee.isNotEmpty()) return@forEachIndexed
            PAYEE_LABEL.find(line)?.let { m ->
                var v = m.groupValues[1].trim()
                // A label with nothing after it takes the next non-blank line, or empty if there
                // is none.
                if (v.isEmpty()) v = text.lines().drop(i + 1).firstOrNull { it.isNotBlank() }?.trim() ?: ""
                payee = v
            }
        }
        // Reference code = YEO- + the 6 characters after the YEO prefix.
        val ref = REF_RE.find(text.uppercase())?.let { "YEO-" + it.groupValues[1] } ?: ""
        // The currency follows only the method, and the payee is cut to 100 characters.
        return ReceiptData(txId, altId, amount, if (method == "paypal") "USD" else "CNY", paidAt, payee.take(100), ref, text, edited, imageB64)
    }
}
