/*
 * Click handler that passes the plan item's id to the upgrade model's choose.
 */
package com.altanix.app

class ChoosePlanAction(
    private val m: UpgradeModel,
    private val p: PlanItem,
) : () -> Unit {
    override fun invoke() = m.choose(p.id)
}
