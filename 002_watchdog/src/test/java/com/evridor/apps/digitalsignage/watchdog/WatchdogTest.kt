/*
 * Plays the system's part through Host. Boot and start broadcasts must start WatchdogService, and
 * a stop broadcast must stop it. With the player installed, heartbeats must hold off a RESTART
 * broadcast to the player's receiver, and silence must bring one, then more while the silence
 * lasts; without the player, the service stops itself.
 */
package com.evridor.apps.digitalsignage.watchdog

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Jobs 12 and 13: the receiver starts and stops the service; the service restarts a silent player. */
@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val restart = "com.evridor.apps.digitalsignage.RESTART"

    /**
     * Counts the RESTART broadcasts sent since the test began, so the count only grows across
     * calls.
     */
    private fun restarts() = shadowOf(Host.app).broadcastIntents.count { it.action == restart }

    /** The service times heartbeats by the wall clock, so this takes real time. */
    private fun runFor(seconds: Int, each: () -> Unit = {}) = repeat(seconds * 5) {
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Steps are 200 ms, so each runs on steps 0, 10, 20 and so on: once at the start and then
        // every 2 seconds.
        if (it % 10 == 0) each()
    }

    @Test
    fun bootAndStartBroadcastsStartTheServiceAndStopStopsIt() {
        Host.installPlayer()
        assertNotNull(Host.broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(Host.broadcast(WatchdogService.ACTION_WATCHDOG_SERVICE))
        // The stop is checked through the stopped-service record below, not through this call's
        // return value.
        Host.broadcast(WatchdogService.ACTION_WATCHDOG_STOP)
        assertEquals(WatchdogService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    }

    @Test
    fun heartbeatsHoldOffTheRestartThatSilenceBrings() {
        Host.installPlayer()
        val service = Host.broadcast(Intent.ACTION_BOOT_COMPLETED)!!.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Sho Watchdog", notification.extras.getCharSequence("android.title").toString())

        // Twelve seconds give heartbeats at 0, 2, 4, 6, 8 and 10 seconds, six in all.
        runFor(12) { Host.app.sendBroadcast(Intent(WatchdogService.ACTION_HEARTBEAT)) }
        assertEquals(0, restarts())
        // Sixteen more seconds without a heartbeat bring exactly one restart.
        runFor(16)
        assertEquals(1, restarts())
        val sent = shadowOf(Host.app).broadcastIntents.first { it.action == restart }
        assertEquals(WatchdogService.MAIN_APP_RECEIVER_NAME, sent.component!!.className)
        // a player that stays silent after the restart is restarted again
        runFor(16)
        assertTrue(restarts() > 1)
    }

    @Test
    fun withoutThePlayerTheServiceStopsItself() {
        // installPlayer is not called, so the player's package is absent.
        val service = Host.broadcast(Intent.ACTION_BOOT_COMPLETED)!!.get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(restarts() > 0)
    }
}
