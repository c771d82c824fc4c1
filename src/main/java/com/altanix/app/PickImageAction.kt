/*
 * Click handler that launches the content picker restricted to image MIME types.
 */
package com.altanix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class PickImageAction(
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        picker.launch("image/*")
    }
}
