/*
 * Shared callback that does nothing, for handlers needing no action.
 */
package com.altanix.app

internal object MainShellNoop : () -> Unit {
    override fun invoke() {}
}
