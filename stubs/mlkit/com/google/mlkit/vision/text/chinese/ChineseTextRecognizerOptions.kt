/*
 * Stand-in for ML Kit's Chinese text-recognition options, which no registry here serves. It hands
 * every setting to the served Latin recognizer's default options, so TextRecognition.getClient
 * builds the served recognizer; Chinese characters are not recognised by it.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class ChineseTextRecognizerOptions private constructor() :
    TextRecognizerOptionsInterface by TextRecognizerOptions.DEFAULT_OPTIONS {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
