/*
 * Hides the crash-reporting dialog by setting the shared flag to false when called.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

class CrashlyticsDismissAction(
    private val showCrashlyticsDialog: MutableState<Boolean>
) : () -> Unit {
        override fun invoke() {
    showCrashlyticsDialog.value = false
}
}
