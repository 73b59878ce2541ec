package com.evridor.apps.digitalsignage

import com.evridor.apps.digitalsignage.data.RegStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Job 2: the device code while pending; registered once the portal adds it; then the cloud loop. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RegistrationTest : PlayerTest() {
    @Test
    fun pendingCodeThenRegisteredThenCloudLoop() {
        val activity = launch()
        val vm = vm(activity)
        assertTrue(Device.runUntil(5) { vm.regStatus is RegStatus.PENDING })
        val code = (vm.regStatus as RegStatus.PENDING).deviceId
        assertEquals(server.devices[Device.KEY]!!.code, code)
        // the code shows one character a box, beside the QR code
        assertTrue(code + Screen.texts(activity), Screen.texts(activity).containsAll(code.map { it.toString() }))

        assertTrue(server.addDevice(code))
        assertTrue(Device.runUntil(10) { vm.regStatus == RegStatus.REGISTERED })
        // no playlist yet: the no-playlist screen counts down to the next check
        assertTrue(Device.runUntil(5) { Screen.shows(activity, "Checking for an updated playlist") })
    }
}
