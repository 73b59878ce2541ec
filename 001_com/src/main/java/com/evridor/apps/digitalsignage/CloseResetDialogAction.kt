/*
 * Callback that hides the reset dialog by setting its shared flag to false.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

internal class CloseResetDialogAction(
    private val showResetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showResetDialog.value = false
    }
}
