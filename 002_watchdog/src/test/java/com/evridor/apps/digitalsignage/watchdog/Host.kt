package com.evridor.apps.digitalsignage.watchdog

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The system's part for the watchdog, for its tests and its start: the player's package installed
 * as on a device, broadcasts delivered to the manifest's receivers, and services that they start
 * created and started.
 */
object Host {
    const val PLAYER = "com.evridor.apps.digitalsignage"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun installPlayer() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PLAYER })
    }

    /** Sends the broadcast, then starts the service that a receiver asked for, if any. */
    fun broadcast(action: String): ServiceController<WatchdogService>? {
        app.sendBroadcast(Intent(action))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(WatchdogService::class.java, started).create().startCommand(0, 1)
    }
}
