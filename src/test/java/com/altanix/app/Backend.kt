package com.altanix.app

import com.altanix.backend.StandInServer

/** One backend stand-in per test JVM; Api reads its address at start. */
object Backend {
    val server: StandInServer by lazy {
        StandInServer().start().also { System.setProperty("api.base", it.base) }
    }
}
