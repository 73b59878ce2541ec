package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

class CrashlyticsDismissAction(
    private val showCrashlyticsDialogDelegate: MutableState<Boolean>
) : () -> Unit {
        /**
         * Only hides the dialog. The Crashlytics setting is left unchanged.
         */
        override fun invoke() {
    showCrashlyticsDialogDelegate.value = false
}
}
