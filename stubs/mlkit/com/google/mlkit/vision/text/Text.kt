/*
 * Stand-in for ML Kit's recognised text (see TextRecognition): the whole text, blocks not kept.
 */
package com.google.mlkit.vision.text

class Text(val text: String)
