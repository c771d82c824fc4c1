/*
 * Stand-in for ML Kit's text recognizer, whose served client hands the work to a Google Play
 * services module that no machine here has. getClient returns a recognizer that writes the
 * picture to a PNG file and reads it with Debian's Tesseract (packages tesseract-ocr and
 * tesseract-ocr-chi-sim), off the main thread; its Task fails when Tesseract fails or is missing.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "ocr").apply { isDaemon = true } }

    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer(options.languages)

    class TextRecognizer internal constructor(private val languages: String) : Closeable {
        /** Nothing to free: each process call starts and ends its own Tesseract run. */
        override fun close() {}

        fun process(image: InputImage): Task<Text> = Tasks.call(worker) {
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { image.bitmapInternal!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages).start()
                val out = p.inputStream.bufferedReader().readText()
                val err = p.errorStream.bufferedReader().readText()
                if (p.waitFor() != 0) throw IOException("tesseract failed: $err")
                Text(out.trim())
            } finally { png.delete() }
        }
    }
}
