package com.evridor.apps.digitalsignage

import androidx.lifecycle.ViewModelProvider
import com.evridor.apps.digitalsignage.data.SettingsManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import signage.stub.SignageServer

/**
 * A player on a device with the stub server: each test boots the device, points the app at the
 * server, and starts MainActivity as the launcher would. Tests that extend it run with
 * @LazyApplication(ON), so the device is booted before the application is created.
 */
abstract class PlayerTest {
    lateinit var server: SignageServer

    @Before
    fun bootDevice() {
        server = SignageServer.start(0)
        System.setProperty("signage.api.url", "http://127.0.0.1:${server.port()}")
        Device.boot()
    }

    @After
    fun stopServer() {
        server.stop()
        SettingsManager.clearInstance()
    }

    fun launch(online: Boolean = true): MainActivity {
        if (online) Device.connect()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun vm(activity: MainActivity): PlaylistVM = ViewModelProvider(activity)[PlaylistVM::class.java]

    /** A device that the portal has already registered. */
    fun registered(): SignageServer.Device =
        server.devices.getOrPut(Device.KEY) { SignageServer.Device() }.apply { status = SignageServer.REGISTERED }
}
