package com.evridor.apps.digitalsignage.watchdog

import android.app.NotificationManager
import android.content.Intent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Starts the watchdog as a device would at boot, with Robolectric as its host:
 *   WatchdogStart SECONDS
 * The player is installed but sends no heartbeat. Prints the service's log, its notification and
 * the broadcasts it sent. It is a start, not a test: the README runs it through its main.
 */
@RunWith(RobolectricTestRunner::class)
class WatchdogStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Host.installPlayer()
        Host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        val seconds = System.getProperty("start.seconds").toInt()
        // The service times heartbeats by the wall clock, so the run takes real time too.
        repeat(seconds * 10) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.forEach { n ->
            println("Notification: ${n.extras.getCharSequence("android.title")} - ${n.extras.getCharSequence("android.text")}")
        }
        shadowOf(Host.app).broadcastIntents.forEach { println("Broadcast sent: $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.seconds", args[0])
            val result = JUnitCore.runClasses(WatchdogStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
