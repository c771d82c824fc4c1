/* Stand-in for the AWG tunnel library: byte counters and per-peer handshake times of one tunnel. */
package org.amnezia.awg.backend

import org.amnezia.awg.crypto.Key

class Statistics {
    class Peer(val latestHandshakeEpochMillis: Long)

    @Volatile internal var rx = 0L
    @Volatile internal var tx = 0L
    private val peers = HashMap<Key, Long>()

    @Synchronized internal fun handshake(k: Key, at: Long) { peers[k] = at }
    @Synchronized fun peer(k: Key): Peer? = peers[k]?.let { Peer(it) }
    fun totalRx(): Long = rx
    fun totalTx(): Long = tx
}
