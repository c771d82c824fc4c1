/*
 * Click handler that deletes the device with id cid, records any error message, and bumps a reload
 * counter.
 */
package com.altanix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteDeviceAction(
    private val scope: CoroutineScope,
    private val confirmId: MutableState<Long?>,
    private val cid: Long?,
    private val err: MutableState<String?>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Clears the pending confirmation at once, before the request starts.
        confirmId.value = null
        scope.launch {
            try {
                Api.obj("DELETE", "/devices/$cid")
            } catch (e: ApiError) { err.value = e.message ?: "Error" }
            catch (_: Exception) { err.value = "Something went wrong." }
            // Runs after success and after either failure, so observers of the counter refresh in
            // every case.
            reload.value = reload.value + 1
        }
    }
}
