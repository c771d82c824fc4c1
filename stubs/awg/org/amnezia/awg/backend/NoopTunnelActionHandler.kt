/* Stand-in for the AWG tunnel library: a handler for tunnel actions that does nothing. */
package org.amnezia.awg.backend

class NoopTunnelActionHandler
