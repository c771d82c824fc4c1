/*
 * Stand-in for ML Kit's Chinese text-recognition options (see TextRecognition): it names the
 * Tesseract languages that the Chinese recognizer reads, simplified Chinese and English.
 */
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    /** Tesseract's -l argument. */
    val languages = "chi_sim+eng"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
