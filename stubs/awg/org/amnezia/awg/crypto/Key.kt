/* Stand-in for the AWG tunnel library: a 32-byte Curve25519 key kept as raw bytes. */
package org.amnezia.awg.crypto

import java.util.Base64

class Key(private val bytes: ByteArray) {
    init { require(bytes.size == 32) { "A key has 32 bytes" } }

    fun getBytes(): ByteArray = bytes.copyOf()
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?) = other is Key && other.bytes.contentEquals(bytes)
    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmStatic fun fromBase64(s: String) = Key(Base64.getDecoder().decode(s.trim()))
    }
}
