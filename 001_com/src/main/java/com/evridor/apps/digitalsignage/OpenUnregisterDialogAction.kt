/*
 * Callback that sets the unregistering flag to true and then opens the unregister dialog, changing
 * both shared flags in that order.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

internal class OpenUnregisterDialogAction(
    private val unregistering: MutableState<Boolean>,
    private val showUnregisterDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        unregistering.value = true
        showUnregisterDialog.value = true
    }
}
