package com.altanix.app

import android.os.Looper
import com.altanix.backend.StandInServer
import org.robolectric.Shadows.shadowOf

/** One backend stand-in per test JVM; Api reads its address at start. */
object Backend {
    val server: StandInServer by lazy {
        StandInServer().start().also { System.setProperty("api.base", it.base) }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    fun await(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }
}
