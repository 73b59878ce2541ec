/*
 * Checks the player's side of its link with a watchdog app, which it knows only by package name,
 * through the broadcasts the application records. With that package installed, launch sends one
 * start broadcast, then heartbeats. From settings, the bundled APK is written to the cache and
 * handed to an installer, and once the package exists the section's switch sends start and stop. A
 * RESTART broadcast to RestartReceiver must start MainActivity in a new task.
 */
package com.evridor.apps.digitalsignage

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.evridor.apps.digitalsignage.data.RegStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.util.zip.ZipFile

/** Job 10: the watchdog from the player's side; job 11: the watchdog's restart broadcast. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WatchdogLinkTest : PlayerTest() {
    /**
     * The watchdog's package name; its start and stop actions are built on it.
     */
    private val watchdog = "com.evridor.apps.digitalsignage.watchdog"

    /**
     * Counts every broadcast with that action sent so far in the test, so counts only grow.
     */
    private fun sent(action: String) =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.count { it.action == action }

    @Test
    fun installedWatchdogIsStartedAndGetsHeartbeats() {
        Device.connect()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = watchdog })
        launch()
        assertEquals(1, sent("$watchdog.ACTION_WATCHDOG_SERVICE"))
        // A condition that is never true runs the full 11 s: heartbeats at 0, 5 and 10 s make 3.
        Device.runUntil(11) { false }
        // one at start, then one every 5 s
        assertEquals(3, sent(MainActivity.ACTION_HEARTBEAT))
    }

    @Test
    fun settingsInstallTheWatchdogFromTheAssetsThenStartAndStopIt() {
        registered()
        val activity = launch()
        assertTrue(Device.runUntil(5) { vm(activity).regStatus == RegStatus.REGISTERED })
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.click(activity, "Watchdog settings")
        assertTrue(Screen.shows(activity, activity.getString(R.string.watchdog_permission)))
        Screen.click(activity, "Install watchdog")
        // The installer is started for a result, with a content URI from the app's file-provider
        // authority.
        val install = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.evridor.apps.digitalsignage.provider", install.data!!.authority)
        // The APK copied from the assets must be a real package, with a manifest and dex code.
        ZipFile(File(activity.cacheDir, "sho_watchdog.apk")).use { apk ->
            assertTrue(apk.getEntry("AndroidManifest.xml") != null && apk.getEntry("classes.dex") != null)
        }

        // once installed, the section offers start and stop
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = watchdog })
        // The first back press closes settings; the second reopens them after the package was
        // installed.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Device.runUntil(1) { !Screen.shows(activity, "Settings") })
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.click(activity, "Watchdog settings")
        // The label shows the current state: clicking "not running" sends one start broadcast, and
        // "running" sends one stop.
        Screen.click(activity, "Watchdog is not running")
        assertEquals(1, sent("$watchdog.ACTION_WATCHDOG_SERVICE"))
        Screen.click(activity, "Watchdog is running")
        assertEquals(1, sent("$watchdog.ACTION_WATCHDOG_STOP"))
    }

    @Test
    fun restartBroadcastBringsMainActivityBack() {
        val app = RuntimeEnvironment.getApplication()
        // Sent by explicit component to RestartReceiver, so it is delivered without any intent
        // filter matching.
        app.sendBroadcast(
            Intent("com.evridor.apps.digitalsignage.RESTART")
                .setComponent(ComponentName(app.packageName, "com.evridor.apps.digitalsignage.util.RestartReceiver"))
        )
        // Delivers the broadcast before looking for the started activity.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // A receiver has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
