package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

/**
 * Sets busy before the call so the UI can show progress while the call suspends.
 */
internal suspend fun runNetworkCall(networkCall: suspend () -> Unit, busy: MutableState<Boolean>) {
    busy.value = true
    networkCall()
    busy.value = false
}
