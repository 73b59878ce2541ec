/*
 * Callback that shows the reset dialog by setting its shared flag to true.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

internal class OpenResetDialogAction(
    private val showResetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showResetDialog.value = true
    }
}
