/*
 * Callback that sets the shared unregister-dialog flag to false and leaves every other state
 * untouched.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

internal class CloseUnregisterDialogAction(
    private val showUnregisterDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUnregisterDialog.value = false
    }
}
