/*
 * Exit callback: it stops the watchdog only if WatchdogManager reports it running, then finishes
 * the activity. It does not end the process itself.
 */
package com.evridor.apps.digitalsignage

import androidx.activity.ComponentActivity

import com.evridor.apps.digitalsignage.util.WatchdogManager

internal class ExitAppAction(
    private val watchdogManager: WatchdogManager,
    private val activity: ComponentActivity
) : () -> Unit {
    override fun invoke() {
        if (watchdogManager.isRunning()) {
            watchdogManager.stopWatchdog()
        }
        activity.finish()
    }
}
