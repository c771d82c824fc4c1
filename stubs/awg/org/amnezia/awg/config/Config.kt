/*
 * Stand-in for the AWG tunnel library: an INI-style tunnel config ([Interface] and [Peer]
 * sections of "Key = value" lines). Parsing checks the keys the backend needs.
 */
package org.amnezia.awg.config

import java.io.InputStream
import org.amnezia.awg.crypto.Key

class Config(val iface: Map<String, String>, val peer: Map<String, String>) {
    val privateKey: Key get() = Key.fromBase64(iface.getValue("PrivateKey"))
    val peerPublicKey: Key get() = Key.fromBase64(peer.getValue("PublicKey"))
    /** Endpoint "host:port" split at its last colon. */
    val endpoint: Pair<String, Int> get() = peer.getValue("Endpoint").let {
        it.substringBeforeLast(":").trim('[', ']') to it.substringAfterLast(":").toInt()
    }

    companion object {
        @JvmStatic fun parse(input: InputStream): Config {
            val sections = mutableMapOf<String, MutableMap<String, String>>()
            var cur: MutableMap<String, String>? = null
            input.bufferedReader().forEachLine { raw ->
                val line = raw.substringBefore("#").trim()
                when {
                    line.isEmpty() -> {}
                    // All [Peer] sections share one map, so a later peer overwrites an earlier
                    // one; the library keeps a list with one peer per section.
                    line.startsWith("[") -> cur = sections.getOrPut(line.trim('[', ']').lowercase()) { mutableMapOf() }
                    "=" in line -> {
                        val sec = cur ?: throw BadConfigException("Line outside a section: $line")
                        sec[line.substringBefore("=").trim()] = line.substringAfter("=").trim()
                    }
                    else -> throw BadConfigException("Bad line: $line")
                }
            }
            val c = Config(sections["interface"] ?: throw BadConfigException("No [Interface]"),
                sections["peer"] ?: throw BadConfigException("No [Peer]"))
            try { c.privateKey; c.peerPublicKey; c.endpoint } catch (e: Exception) {
                throw BadConfigException("Bad key or endpoint: ${e.message}")
            }
            return c
        }
    }
}

class BadConfigException(message: String) : Exception(message)
