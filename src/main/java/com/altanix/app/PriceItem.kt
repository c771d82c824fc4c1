/*
 * Price in one currency with a Long amount, QR URL and enabled flag.
 */
package com.altanix.app

class PriceItem(val currency: String, val minor: Long, val qrUrl: String, val enabled: Boolean)
