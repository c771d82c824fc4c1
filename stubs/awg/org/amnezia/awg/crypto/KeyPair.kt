/*
 * Stand-in for the AWG tunnel library: a fresh X25519 key pair made by the JDK. The raw 32-byte
 * keys are the last 32 bytes of the JDK's encodings (PKCS#8 private key, X.509 public key).
 */
package org.amnezia.awg.crypto

import java.security.KeyPairGenerator

class KeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        privateKey = Key(kp.private.encoded.takeLast(32).toByteArray())
        publicKey = Key(kp.public.encoded.takeLast(32).toByteArray())
    }
}
