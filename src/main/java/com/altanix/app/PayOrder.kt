/*
 * Read-only record of one payment order in which only txn, note and verdict may be null.
 */
package com.altanix.app

class PayOrder(
    val id: Long, val plan: String, val method: String, val reference: String,
    val cnyFen: Long, val usdCents: Long, val txn: String?, val status: String,
    val note: String?, val verdict: String?, val reported: Boolean, val qrUrl: String
)
