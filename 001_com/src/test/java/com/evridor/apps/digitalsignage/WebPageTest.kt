/*
 * Drives the page's bridge object as the web page would and checks two effects: slide reports
 * reach the stub server's record for the device, and the reload trigger rises on the
 * RELOAD_AFTER_TRANSITIONS-th transition. It also checks that a calendar colour becomes an LED
 * frame in a serial device file, which the serialport stub finds under a temporary root.
 */
package com.evridor.apps.digitalsignage

import com.evridor.apps.digitalsignage.util.WebAppInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** Jobs 6 and 7: what the page calls on Sho: slide reports, reloads, the calendar's LED colour. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WebPageTest : PlayerTest() {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun slideReportsReachTheServerAndEveryFiftiethTransitionReloads() {
        registered()
        val vm = vm(launch())
        vm.webAppInterface.updateActiveSlideInfo("playlist-1", "slide-7", true, 4.9)
        val reports = server.devices[Device.KEY]!!.slideReports
        // The server adds reports on its own thread while holding the list's lock, so the check
        // reads the list under the same lock.
        assertTrue(Device.runUntil(5) { synchronized(reports) { reports.isNotEmpty() } })
        // The page sends time 4.9 and the server records 4, so the fraction does not reach the
        // server.
        assertEquals(
            """{"deviceKey":"test-device-key","activePlaylistId":"playlist-1","activeSlideId":"slide-7","tracked":true,"time":4}""",
            reports[0]
        )
        // With the first call above, this makes RELOAD_AFTER_TRANSITIONS - 1 transitions, one
        // short of a reload; the call below is the last one needed.
        repeat(WebAppInterface.RELOAD_AFTER_TRANSITIONS - 2) { vm.webAppInterface.updateActiveSlideInfo("playlist-1", "slide-$it") }
        assertEquals(0, vm.webviewReloadTrigger)
        vm.webAppInterface.updateActiveSlideInfo("playlist-1", "slide-49")
        assertEquals(1, vm.webviewReloadTrigger)
    }

    @Test
    fun calendarColourDrivesTheLedStripAndNoColourTurnsItOff() {
        val root = folder.newFolder()
        File(root, "dev").mkdir()
        val device = File(root, "dev/ttyAS3").apply { createNewFile() }
        // The serialport stub puts this root before every device path, so frames meant for
        // /dev/ttyAS3 land in the file made above.
        System.setProperty("android.serialport.root", root.path)
        val page = (RuntimeEnvironment.getApplication() as DSApplication).appContainer.webAppInterface

        page.updateWidgetState("calendar", """{"color":"#0098F2"}""")
        // Each frame is 21 bytes and the stub appends to the file, so the file's length counts the
        // frames written.
        assertTrue(Device.runUntil(2) { device.length() == 21L })
        val frame = device.readBytes()
        // 160 LEDs of one colour, in green, red, blue order
        assertEquals(160, frame[15].toInt() and 0xFF)
        // #0098F2 is red 00, green 98, blue F2, so it is sent as 98, 00, F2.
        assertArrayEquals(byteArrayOf(0x98.toByte(), 0x00, 0xF2.toByte()), frame.copyOfRange(16, 19))

        page.updateWidgetState("calendar", """{"color":"not a colour"}""")
        assertTrue(Device.runUntil(2) { device.length() == 42L })
        // The second frame starts at byte 21, so its colour bytes are 37 to 39; an unreadable
        // colour gives black.
        assertArrayEquals(byteArrayOf(0, 0, 0), device.readBytes().copyOfRange(37, 40))
        System.clearProperty("android.serialport.root")
    }
}
