/*
 * Keeps the signage app alive by watching for its heartbeat broadcasts and sending it a restart
 * broadcast when they stop. Every onStartCommand puts the service in the foreground, but only the
 * first one registers heartbeatReceiver and starts the checkRunnable loop. The receiver and the
 * loop share lastHeartbeatReceived and waitingForRestart, and both run on the main thread. The
 * loop stops the service if the app package is missing. onDestroy unregisters the receiver and
 * removes pending checks.
 */
package com.evridor.apps.digitalsignage.watchdog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat

class WatchdogService : Service() {
    companion object {
        private const val CHANNEL_ID = "ShoWatchdogChannel"
        private const val NOTIFICATION_ID = 1
        private const val TAG = "ShoWatchdogLogs"
        private const val CHECK_INTERVAL_MS = 5000L
        private const val MAIN_APP_TIMEOUT_MS = 10000L
        const val ACTION_HEARTBEAT = "com.evridor.apps.digitalsignage.ACTION_HEARTBEAT"
        const val ACTION_WATCHDOG_SERVICE = "com.evridor.apps.digitalsignage.watchdog.ACTION_WATCHDOG_SERVICE"
        const val ACTION_WATCHDOG_STOP = "com.evridor.apps.digitalsignage.watchdog.ACTION_WATCHDOG_STOP"
        private const val RESTART_ACTION = "com.evridor.apps.digitalsignage.RESTART"  // Define restart action
        const val MAIN_APP_RECEIVER_NAME = "com.evridor.apps.digitalsignage.util.RestartReceiver"
    }

    /**
     * Posts to the main looper, which is the same thread that runs heartbeatReceiver, so the
     * shared fields are never touched concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock milliseconds of the last heartbeat, or of the last restart broadcast or loop
     * start, compared against MAIN_APP_TIMEOUT_MS.
     */
    private var lastHeartbeatReceived: Long = 0
    /**
     * True from a restart broadcast until the next heartbeat arrives.
     */
    private var waitingForRestart = false
    /**
     * Guards onStartCommand so that repeated starts neither register the receiver twice nor post a
     * second checking loop.
     */
    private var receiverRegistered = false

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Sho Watchdog started")
        startForegroundService() // Ensure service stays alive
        if (!receiverRegistered) {
            val filter = IntentFilter(ACTION_HEARTBEAT)
            registerHeartbeatReceiver(heartbeatReceiver, filter)
            receiverRegistered = true
            startChecking()
        }
        return START_STICKY // Ensures service restarts if killed
    }

    // Start a foreground service with a dummy notification
    private fun startForegroundService() {
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sho Watchdog")
            .setContentText("Running in the background")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()

        startForeground(NOTIFICATION_ID, notification) // Keep service alive
    }

    // Create a notification channel for foreground service
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sho Watchdog Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Runs every CHECK_INTERVAL_MS and reposts itself. For example, if the loop starts at t=0, the
     * checks at 5 s and 10 s pass (10 is not above 10) and the 15 s check sends a restart. While
     * waiting, the 20 s and 25 s checks are skipped, and the 30 s check sends the restart again if
     * there is still no heartbeat.
     */
    private val checkRunnable = object : Runnable {
        override fun run() {
            // A restart that brings no heartbeat within the timeout is sent again.
            if (!waitingForRestart || System.currentTimeMillis() - lastHeartbeatReceived > MAIN_APP_TIMEOUT_MS) {
                checkMainAppStatus()
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private fun startChecking() {
        if (!isAppInstalled()) {
            Log.e(TAG, "Sho is not installed, stop Watchdog")
            stopSelf()
            return
        }
        // Seeds the timestamp so the app gets a full timeout before the first restart.
        lastHeartbeatReceived = System.currentTimeMillis()
        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS)
    }

    private val heartbeatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_HEARTBEAT) {
                // Any matching heartbeat resets the timeout and ends the wait for a restart.
                lastHeartbeatReceived = System.currentTimeMillis()
                if (waitingForRestart) {
                    waitingForRestart = false
                }
            }
        }
    }

    private fun registerHeartbeatReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+)
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8-12 (API 26+)
            registerReceiver(receiver, filter, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS)
        } else {
            // Older devices (Android 7 and below)
            registerReceiver(receiver, filter, null, null)
        }
    }

    /**
     * Checks the package first, so an uninstalled app stops the service instead of receiving
     * restart broadcasts.
     */
    private fun checkMainAppStatus() {
        if (isAppInstalled() ) {
            if (System.currentTimeMillis() - lastHeartbeatReceived > MAIN_APP_TIMEOUT_MS) {
                sendRestartBroadcast()
            }
        }
        else {
            Log.e(TAG, "Sho is not installed, stop Watchdog")
            stopSelf()
        }
    }

    /**
     * The app counts as installed when package info exists for its package name, because
     * getPackageInfo throws NameNotFoundException otherwise.
     */
    private fun isAppInstalled(): Boolean {
        return try {
            applicationContext.packageManager.getPackageInfo("com.evridor.apps.digitalsignage", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun sendRestartBroadcast() {
        val restartIntent = Intent()
        restartIntent.action = RESTART_ACTION
        // The explicit component sends the broadcast straight to the app's RestartReceiver.
        restartIntent.component = ComponentName(
            "com.evridor.apps.digitalsignage",
            MAIN_APP_RECEIVER_NAME
        )
        restartIntent.setPackage("com.evridor.apps.digitalsignage")

        sendBroadcast(restartIntent)
        // The timeout starts again from the restart.
        lastHeartbeatReceived = System.currentTimeMillis()
        waitingForRestart = true
    }

    /**
     * Removing the callbacks stops checkRunnable from reposting itself after the service is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(heartbeatReceiver)
        receiverRegistered = false
        handler.removeCallbacks(checkRunnable)
    }

    /**
     * Start-only service, so binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
