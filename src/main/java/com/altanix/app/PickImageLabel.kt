/*
 * Composable label for the screenshot picker button that shows whether the model already holds a
 * chosen image.
 */
package com.altanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PickImageLabel(
    private val m: UpgradeModel,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null reportUri means nothing has been picked yet.
        Text(if (m.reportUri == null) "Choose payment screenshot" else "Screenshot chosen - change")
    }
}
