/*
 * Singleton click handler that sets VpnManager.welcomeDays to zero whenever it is invoked.
 */
package com.altanix.app

internal object ResetWelcomeDaysAction : () -> Unit {
  override fun invoke() {
    VpnManager.welcomeDays = 0
  }
}
