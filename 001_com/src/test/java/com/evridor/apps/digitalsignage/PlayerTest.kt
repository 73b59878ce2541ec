package com.evridor.apps.digitalsignage

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.evridor.apps.digitalsignage.data.SettingsManager
import com.evridor.apps.digitalsignage.util.WatchdogManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import signage.stub.SignageServer
import java.util.concurrent.TimeUnit

/**
 * A player on a device with the stub server: each test boots the device, points the app at the
 * server, and starts MainActivity as the launcher would. Tests that extend it run with
 * @LazyApplication(ON), so the device is booted before the application is created.
 */
abstract class PlayerTest {
    lateinit var server: SignageServer
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun bootDevice() {
        server = SignageServer.start(0)
        System.setProperty("signage.api.url", "http://127.0.0.1:${server.port()}")
        Device.boot()
    }

    @After
    fun stopServer() {
        // The activity ends as on a device, and its last frames run: the next test's frames
        // come from the same Choreographer.
        controller?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        server.stop()
        SettingsManager.clearInstance()
        // the next test's app, with folders of its own, gets a manager and file paths of its own
        WatchdogManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun launch(online: Boolean = true): MainActivity {
        if (online) Device.connect()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        // the first frames: the screen is composed
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return activity
    }

    fun vm(activity: MainActivity): PlaylistVM = ViewModelProvider(activity)[PlaylistVM::class.java]

    /** A device that the portal has already registered. */
    fun registered(): SignageServer.Device =
        server.devices.getOrPut(Device.KEY) { SignageServer.Device() }.apply { status = SignageServer.REGISTERED }
}
