/* Stand-in for the AWG tunnel library (not served by any registry): a tunnel the backend drives. */
package org.amnezia.awg.backend

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String
    fun onStateChange(newState: State)
    fun isMetered(): Boolean? = null
    fun isIpv4ResolutionPreferred(): Boolean? = null
}
