/*
 * Exercises offline USB mode end to end. A removable volume with a SHO-MEDIA folder is registered
 * with the storage manager, and mount, attach and detach broadcasts are sent to the application.
 * The tests wait for the view model to copy the media into filesDir and switch to the USB
 * slideshow. Attach and detach drive the status screen, and repeated attaches must leave a single
 * watcher of mount events. Media already copied before launch, and a missing all-files permission,
 * are checked at startup.
 */
package com.evridor.apps.digitalsignage

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Parcelable
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import com.evridor.apps.digitalsignage.util.StorageMountPoller
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** Job 8: offline USB mode. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UsbTest : PlayerTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /** A removable volume holding SHO-MEDIA with two images and a file that is no media. */
    private fun plugInDrive(): File {
        val app = RuntimeEnvironment.getApplication()
        val drive = folder.newFolder("usb")
        File(drive, "SHO-MEDIA").mkdir()
        // The .txt file must not be copied or become a slide.
        listOf("b.png", "a.jpg", "notes.txt").forEach { File(drive, "SHO-MEDIA/$it").writeText(it) }
        // The same fsUuid appears in the path of the mount broadcasts the tests send.
        val volume = StorageVolumeBuilder("usb", drive, "USB drive", Process.myUserHandle(), "mounted")
            .setIsRemovable(true).setFsUuid("1234-ABCD").build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        // Read permission is granted so the copy is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        return drive
    }

    @Test
    fun mountedMediaAreCopiedAndPlayedAsASlideshowAndRemovalResets() {
        plugInDrive()
        val activity = launch()
        val vm = vm(activity)
        // Two-second slides, so the index can move within the 3 s wait below.
        vm.settingsManager.updateSlideDuration(2)
        activity.application.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")))
        assertTrue(Device.runUntil(5) { vm.offlinePlaylist.size == 2 })
        assertEquals(SlideshowMode.USB, vm.slideshowMode)
        // Only the two images reach filesDir; notes.txt is left behind.
        assertEquals(listOf("a.jpg", "b.png"), File(activity.filesDir, "SHO-MEDIA").list()!!.sorted())
        assertTrue(vm.usbHelper.usbState.processingDone.value)
        // the chosen duration, 2 s, moves the slideshow on
        assertTrue(Device.runUntil(3) { vm.currentIndex == 1 })
        // the media shrink to one file: the slides stay on it
        vm.offlinePlaylist = vm.slideDataFromFiles(arrayOf(File(activity.filesDir, "SHO-MEDIA/a.jpg")))
        vm.startSlideshow(vm.offlinePlaylist)
        assertFalse(Device.runUntil(3) { vm.currentIndex != 0 })

        // mounted again, twice at once: one copy runs, and counts its files from 0
        repeat(2) { activity.application.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD"))) }
        // A condition that is never true just lets the full 3 s pass.
        Device.runUntil(3) { false }
        assertEquals(2, vm.usbHelper.usbState.progress.value)
        assertTrue(vm.usbHelper.usbState.processingDone.value)
        assertEquals(2, vm.offlinePlaylist.size)

        // Unmounting clears the mounted flag and resets the file count to 0.
        activity.application.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/1234-ABCD")))
        Device.runUntil(1) { false }
        assertFalse(vm.usbHelper.usbState.usbMediaMounted.value)
        assertEquals(0, vm.usbHelper.usbState.numFilesToCopy.value)
    }

    @Test
    fun attachedDriveShowsItsStatusUntilDetached() {
        val activity = launch()
        // A bare attach intent, with no device extra, is enough to leave the welcome screen for
        // the USB status.
        activity.application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertTrue(Device.runUntil(1) { !Screen.shows(activity, "Welcome") })
        assertTrue(Screen.shows(activity, "USB drive detected"))
        assertTrue(vm(activity).usbHelper.usbState.usbConnected.value)
        activity.application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertTrue(Device.runUntil(1) { Screen.shows(activity, "Welcome") })
    }

    @Test
    fun attachedMassStorageIsCopiedWhenItsVolumeMounts() {
        val activity = launch()
        // One interface of class 8, the USB mass-storage class, so the stick counts as storage.
        val storage = UsbConfiguration(1, "storage", 0, 0).apply { setInterfaces(arrayOf<Parcelable>(UsbInterface(0, 0, "storage", 8, 6, 80))) }
        val stick = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Maker", "Stick", "1.0", arrayOf(storage), "1", false, false, false, false, false)
            .build(IUsbSerialReader.Default())
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick)
        // Attach, detach, attach: the second attach must not add a second watcher.
        activity.application.sendBroadcast(attach)
        activity.application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        activity.application.sendBroadcast(attach)
        Device.runUntil(1) { false }
        // one watcher of mounts, however often the stick was attached
        val mounts = StorageMountPoller::class.java.getDeclaredField("_volumeMountEvent").apply { isAccessible = true }.get(null)
        assertEquals(1, (mounts as MutableSharedFlow<*>).subscriptionCount.value)

        // No mount broadcast is sent: the volume added now must be found by the watcher started on
        // attach.
        plugInDrive()
        val vm = vm(activity)
        assertTrue(Device.runUntil(8) { vm.offlinePlaylist.size == 2 })
        assertEquals(SlideshowMode.USB, vm.slideshowMode)
    }

    @Test
    fun mediaCopiedBeforeStartUsbModeAtLaunch() {
        // Media sit in filesDir/SHO-MEDIA before launch and no drive is plugged in, so start-up
        // alone must choose USB mode.
        File(RuntimeEnvironment.getApplication().filesDir, "SHO-MEDIA").apply { mkdir() }.resolve("a.png").writeText("a")
        val vm = vm(launch())
        assertTrue(Device.runUntil(5) { vm.slideshowMode == SlideshowMode.USB })
    }

    @Test
    fun storagePermissionButtonOpensAllFilesAccess() {
        val app = RuntimeEnvironment.getApplication()
        // The op constant is read by reflection and set to errored, so the player sees all-files
        // access as not granted and offers the button.
        val op = AppOpsManager::class.java.getField("OP_MANAGE_EXTERNAL_STORAGE").getInt(null)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = launch()
        Screen.click(activity, activity.getString(R.string.grant_storage_permission))
        // Skips other started activities until the all-files settings screen; first throws if none
        // was started.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION }
        // The intent names this package through a package: URI.
        assertEquals("package:com.evridor.apps.digitalsignage", started.dataString)
    }
}
