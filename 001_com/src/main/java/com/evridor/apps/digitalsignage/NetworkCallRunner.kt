package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

/**
 * Sets busy before the call so the UI can show progress while the call suspends, and clears it
 * even when the call throws.
 */
internal suspend fun runNetworkCall(networkCall: suspend () -> Unit, busy: MutableState<Boolean>) {
    busy.value = true
    try {
        networkCall()
    } finally {
        busy.value = false
    }
}
