/*
 * Receipt fields kept as strings, plus an edited flag and an image string.
 */
package com.altanix.app

class ReceiptData(
    val orderNo: String, val merchantNo: String, val amount: String,
    val currency: String, val paidAt: String, val payee: String,
    val note: String, val rawText: String, val edited: Boolean, val imageB64: String
)
