/*
 * A plan with its day count and its prices keyed by string.
 */
package com.altanix.app

class PlanItem(val id: String, val label: String, val days: Int, val prices: Map<String, PriceItem>)
