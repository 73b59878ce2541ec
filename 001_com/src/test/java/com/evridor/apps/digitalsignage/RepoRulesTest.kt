/*
 * Checks, under Robolectric, the rules of the container's repositories and of the USB,
 * media-duration and LED helpers that the player's jobs run through. Each test takes the real
 * object from the application's container or builds it directly. It launches any suspending work
 * on a Main-dispatcher coroutine, then steps the device with Device.runUntil until the collected
 * answers arrive. Branches are chosen by values written straight into SharedPreferences
 * beforehand, or by whether Device.connect has been called. Files the helpers read live in a
 * temporary folder.
 */
package com.evridor.apps.digitalsignage

import android.os.Process
import android.os.storage.StorageManager
import androidx.compose.ui.graphics.Color
import com.evridor.apps.digitalsignage.data.LicenseRepo
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.util.LedController
import com.evridor.apps.digitalsignage.util.USBHelper
import com.evridor.apps.digitalsignage.util.fetchDurationFromMediaFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource
import signage.stub.SignageServer
import java.io.File

/** The rules of the repositories and helpers that the jobs run through, on the device. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RepoRulesTest : PlayerTest() {
    /**
     * A fresh folder for each test, deleted by JUnit afterwards, so the drive and media files made
     * in one test never reach another.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, not a stored value: with LazyApplication the application is only built when first
     * asked for, so nothing touches it while the test class is constructed.
     */
    private val container get() = (RuntimeEnvironment.getApplication() as DSApplication).appContainer

    /**
     * Starts collecting the register flow and returns the list at once, still empty; a status only
     * lands after the caller steps the main looper, for example with Device.runUntil.
     */
    private fun registration(): List<RegStatus> {
        val emitted = mutableListOf<RegStatus>()
        // Nothing keeps or cancels this coroutine, so later statuses from the same flow keep
        // landing in the same list for the rest of the test.
        CoroutineScope(Dispatchers.Main).launch { container.licenseRepo.register(Device.KEY).collect { emitted += it } }
        return emitted
    }

    /**
     * Traces the register flow through each outcome: ERROR offline, PENDING with a code, a second
     * PENDING with a new code after the server drops the first, then REGISTERED.
     */
    @Test
    fun registrationBranches() {
        // offline: an error at once
        assertEquals(listOf(RegStatus.ERROR), registration().also { Device.runUntil(1) { it.isNotEmpty() } })

        // From here the server answers, so the first status is PENDING rather than ERROR.
        Device.connect()
        val emitted = registration()
        assertTrue(Device.runUntil(2) { emitted.size == 1 })
        val first = (emitted[0] as RegStatus.PENDING).deviceId
        // the portal drops the pending code: a new one is fetched and shown
        server.devices[Device.KEY]!!.status = SignageServer.UNREGISTERED
        // The flow keeps polling while pending; a second entry within 7 s shows it saw the
        // unregistered status and fetched a new code.
        assertTrue(Device.runUntil(7) { emitted.size == 2 })
        val second = (emitted[1] as RegStatus.PENDING).deviceId
        // The second code must be the one the server now holds for this key, not the stale first
        // one.
        assertTrue(second.isNotEmpty() && second == server.devices[Device.KEY]!!.code && first.isNotEmpty())
        server.addDevice(second)
        // The collector started above is still running, so REGISTERED arrives as the last entry of
        // the same list.
        assertTrue(Device.runUntil(7) { emitted.last() == RegStatus.REGISTERED })
    }

    @Test
    fun offlineTheStoredRegistrationAndLicenceAnswer() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fallback_prefs", 0)
        // commit writes synchronously, so both flags are in place before the coroutine below reads
        // them; Device.connect is not called, so every call takes the offline path.
        prefs.edit().putBoolean("registered", true).putBoolean("licenseExpired", true).commit()
        val repo = container.licenseRepo as LicenseRepo
        val answers = mutableListOf<Any>()
        // All three calls run in order in one coroutine, so each answer's position matches its
        // call.
        CoroutineScope(Dispatchers.Main).launch {
            answers += repo.registrationStatus(Device.KEY)
            answers += repo.checkLicenseExpiry(Device.KEY)
            answers += repo.unregister(Device.KEY)
        }
        Device.runUntil(1) { answers.size == 3 }
        // Offline, registration answers from the stored flag (REGISTERED), the licence check from
        // licenseExpired (true), and unregister fails (false).
        assertEquals(listOf(RegStatus.REGISTERED, true, false), answers)
    }

    @Test
    fun playlistIsOutdatedWhenNewerOrAnother() {
        val repo = container.webviewRepo
        val playlist = AlertOrPlaylistResp.Playlist(uuid = "a", publishedAt = 10)
        // With no active playlist stored, any playlist counts as outdated.
        assertTrue(repo.isPlaylistOutdated(playlist))
        RuntimeEnvironment.getApplication().getSharedPreferences("com.evridor.apps.digitalsignage", 0).edit()
            .putString("active_playlist_uuid", "a").putLong("active_playlist_published_at", 10).commit()
        // Stored uuid "a" and publishedAt 10 equal the playlist's, so it is current; publishedAt
        // 11 or uuid "b" makes it outdated again.
        assertFalse(repo.isPlaylistOutdated(playlist))
        assertTrue(repo.isPlaylistOutdated(playlist.copy(publishedAt = 11)))
        assertTrue(repo.isPlaylistOutdated(playlist.copy(uuid = "b")))
        repo.clearActivePlaylist()
        // Clearing leaves an empty string, not null.
        assertEquals("", repo.getActivePlaylist())
    }

    @Test
    fun usbCopyErrorTexts() {
        val app = RuntimeEnvironment.getApplication()
        val usb = USBHelper(app)
        val copies = mutableListOf<String>()
        CoroutineScope(Dispatchers.Main).launch {
            // No removable volume is registered yet, so SHO-MEDIA can't be found.
            usb.copyShoMediaFilesToLocal()
            // Each read takes the error the previous copy left, so the three copies must run in
            // this order.
            copies += usb.usbState.error.value
            val drive = folder.newFolder("usb").apply { File(this, "SHO-MEDIA").mkdir(); File(this, "SHO-MEDIA/readme.txt").writeText("-") }
            // A mounted removable volume whose SHO-MEDIA holds only a .txt file: the folder is
            // found, but there is nothing to copy.
            shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
                StorageVolumeBuilder("usb", drive, "USB", Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("1-2").build()
            )
            usb.copyShoMediaFilesToLocal()
            copies += usb.usbState.error.value
            // a file that can't be read: the copy stops with an error
            File(drive, "SHO-MEDIA/photo.jpg").mkdir()
            usb.copyShoMediaFilesToLocal()
            copies += usb.usbState.error.value
        }
        Device.runUntil(1) { copies.size == 3 }
        // The first two texts are exact; the third is only checked by its prefix, since the rest
        // varies with the failure.
        assertEquals(listOf("Couldn't find SHO-MEDIA directory", "No media files found under SHO-MEDIA dir"), copies.take(2))
        assertTrue(copies[2], copies[2].startsWith("Copying failed: "))
    }

    @Test
    fun damagedVideoHasNoDuration() {
        val video = folder.newFile("damaged.mp4")
        // Robolectric's retriever is told to throw for this path, as it would for a damaged file;
        // the helper must answer null instead of letting the exception out.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.absolutePath), IllegalArgumentException("setDataSource failed"))
        assertNull(fetchDurationFromMediaFile(video, 8000))
    }

    @Test
    fun ledFramesCarryEachColourInGreenRedBlueOrder() {
        val frame = LedController.buildFrameCommand(listOf(Color.Red, Color(0xFF0000FF)))
        // 24 bytes: 16 leading bytes, 3 per colour for the two colours, and a 2-byte trailer.
        assertEquals(16 + 6 + 2, frame.size)
        assertArrayEquals(byteArrayOf(0xdd.toByte(), 0x55, 0xee.toByte()), frame.copyOfRange(0, 3))
        assertEquals(6, frame[13].toInt())
        assertEquals(1, frame[15].toInt())
        // Color.Red becomes 0, FF, 0 and the blue Color(0xFF0000FF) becomes 0, 0, FF: green first,
        // then red, then blue.
        assertArrayEquals(byteArrayOf(0, 0xFF.toByte(), 0, 0, 0, 0xFF.toByte()), frame.copyOfRange(16, 22))
        assertArrayEquals(byteArrayOf(0xaa.toByte(), 0xbb.toByte()), frame.copyOfRange(22, 24))
    }
}
