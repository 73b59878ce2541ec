/*
 * Stops the watchdog, then sets the shared running flag from what the manager reports afterwards,
 * not from an assumed false.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState
import com.evridor.apps.digitalsignage.util.WatchdogManager

internal class WatchdogStopClicked(private val watchdogManager: WatchdogManager, private val watchdogRunning: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        watchdogManager.stopWatchdog()
        watchdogRunning.value = watchdogManager.isRunning()
    }
}
