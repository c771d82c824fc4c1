/*
 * Stand-in for the AWG tunnel library's backend, which drives a device (the kernel tunnel) that
 * this build cannot have. It keeps the parsed config of each tunnel that is UP and, in place of
 * the WireGuard handshake, sends "HS <client public key>" over UDP to the config's Endpoint every
 * second. A reply "HS-OK <server public key>" from the peer whose key the config names records the
 * handshake time; a port that does not answer records none. Statistics count the UDP bytes.
 */
package org.amnezia.awg.backend

import android.content.Context
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") handler: NoopTunnelActionHandler) {
    private class Link(val config: Config, val socket: DatagramSocket, val stats: Statistics) {
        @Volatile var running = true
    }

    private val links = HashMap<String, Link>()

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val name = tunnel.getName()
        val want = if (state == Tunnel.State.TOGGLE) {
            if (links.containsKey(name)) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        links.remove(name)?.let { it.running = false; it.socket.close() }
        if (want == Tunnel.State.UP) {
            val c = config ?: throw IllegalArgumentException("Bringing a tunnel up needs its config")
            val (host, port) = c.endpoint
            val socket = DatagramSocket().apply { soTimeout = 1000; connect(InetSocketAddress(host, port)) }
            val link = Link(c, socket, Statistics())
            links[name] = link
            Thread({ run(link) }, "awg-$name").apply { isDaemon = true }.start()
        }
        tunnel.onStateChange(want)
        return want
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics = links[tunnel.getName()]?.stats ?: Statistics()

    private fun run(link: Link) {
        val hello = "HS ${publicOf(link.config.privateKey).toBase64()}".toByteArray()
        val buf = ByteArray(256)
        while (link.running) {
            try {
                link.socket.send(DatagramPacket(hello, hello.size))
                link.stats.tx += hello.size
                val p = DatagramPacket(buf, buf.size)
                link.socket.receive(p)
                link.stats.rx += p.length
                val reply = String(p.data, 0, p.length).split(" ")
                if (reply.size == 2 && reply[0] == "HS-OK") {
                    val k = Key.fromBase64(reply[1])
                    if (k == link.config.peerPublicKey) link.stats.handshake(k, System.currentTimeMillis())
                }
                Thread.sleep(1000)
            } catch (_: SocketTimeoutException) {
            } catch (_: Exception) {
                if (link.running) Thread.sleep(1000)
            }
        }
    }

    companion object {
        /** X25519 public key of a private key: the scalar times the base point u = 9. */
        fun publicOf(priv: Key): Key {
            val kf = KeyFactory.getInstance("XDH")
            val ka = KeyAgreement.getInstance("XDH")
            ka.init(kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, priv.getBytes())))
            ka.doPhase(kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true)
            return Key(ka.generateSecret())
        }
    }
}
