/*
 * Click handler that stores the JSON item's id in the shared confirmation state.
 */
package com.altanix.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SetConfirmIdAction(
    private val d: JSONObject,
    private val confirmId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // optLong yields 0 when id is missing or not numeric.
        confirmId.value = d.optLong("id")
    }
}
