/*
 * No-argument callback that asks the watchdog manager to install the watchdog app.
 */
package com.evridor.apps.digitalsignage

import com.evridor.apps.digitalsignage.util.WatchdogManager

internal class WatchdogInstallClicked(private val watchdogManager: WatchdogManager) : () -> Unit {
    override fun invoke() {
        watchdogManager.installWatchdogApp()
    }
}
