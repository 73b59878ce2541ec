package com.evridor.apps.digitalsignage

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/**
 * The host's part of a device, for tests and the start: the Android ID that the app reads when it
 * starts, and a network that comes up. Tests that boot a device run with @LazyApplication(ON), so
 * that the ID is there before the application is created.
 */
object Device {
    const val KEY = "test-device-key"

    /** Before the app starts: its Android ID and the primary shared storage. */
    fun boot(androidId: String = KEY) {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId)
        ShadowEnvironment.addExternalDir("emulated")
        // Frames come with the clock, as on a screen: endless animations then end each idle
        ShadowChoreographer.setPaused(true)
    }

    /**
     * What the system has once the app's process runs: its uid mapped to its package, and a
     * network with internet access that comes up.
     */
    fun connect() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network!!) }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Runs the main looper until done() or until the device's clock has gone on by seconds; each
     * step gives the app's background threads a moment of real time.
     */
    fun runUntil(seconds: Int, done: () -> Boolean): Boolean {
        val end = SystemClock.uptimeMillis() + seconds * 1000L
        while (!done()) {
            if (SystemClock.uptimeMillis() >= end) return false
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        return true
    }
}
