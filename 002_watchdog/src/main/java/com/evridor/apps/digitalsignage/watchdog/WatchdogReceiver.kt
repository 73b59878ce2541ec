/*
 * Starts or stops WatchdogService depending on the broadcast action: boot completion and the
 * watchdog start action both start it, and the stop action stops it. A start sends the service an
 * intent with ACTION_WATCHDOG_SERVICE, while a stop uses a plain component intent.
 */
package com.evridor.apps.digitalsignage.watchdog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

class WatchdogReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ShoWatchdogLogs"
    }

    /**
     * The three checks are independent, so an action that matches none of them is only logged and
     * then ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Received broadcast")
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Device boot completed")
            startRestartService(context)
        }
        if (intent.action == WatchdogService.ACTION_WATCHDOG_SERVICE) {
            Log.d(TAG, "Start Watchdog received")
            startRestartService(context)
        }
        if (intent.action == WatchdogService.ACTION_WATCHDOG_STOP) {
            Log.d(TAG, "Stop Watchdog received")
            stopWatchdogService(context)
        }
    }

    private fun startRestartService(context: Context) {
        val serviceIntent = Intent(context, WatchdogService::class.java)
        serviceIntent.action = WatchdogService.ACTION_WATCHDOG_SERVICE
        // From API 26 the service must be started as a foreground service, and WatchdogService
        // meets this by calling startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    private fun stopWatchdogService(context: Context) {
        val serviceIntent = Intent(context, WatchdogService::class.java)
        context.stopService(serviceIntent)
    }

}
