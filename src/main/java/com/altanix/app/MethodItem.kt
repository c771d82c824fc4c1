/*
 * Describes one payment method with its label, enabled flag and QR image URL.
 */
package com.altanix.app

class MethodItem(val id: String, val label: String, val enabled: Boolean, val qrUrl: String)
