/*
 * One VPN server as the Locations list shows it, and the text helpers for dates and the
 * free-time clock.
 */
package com.altanix.app

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class ServerItem(val id: Long, val code: String, val country: String, val city: String, val online: Boolean)

/** "2027-01-23T10:00:00+00:00" gives "23 Jan 2027"; text that is not a date is shown as is. */
fun niceDate(iso: String): String = try {
    OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
} catch (_: Exception) {
    try { java.time.LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)) }
    catch (_: Exception) { iso }
}

/** Seconds as H:MM:SS, e.g. 3725 gives "1:02:05"; negative values show as 0:00:00. */
fun fmtClock(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    return "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
}
