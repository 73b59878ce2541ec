/*
 * Tracks USB attach and mount events, copies image and video files from a SHO-MEDIA folder on the
 * drive into app storage, and reports each stage through read-only state flows. Two broadcast
 * receivers feed the flows. The mount path starts a copy at once, while the attach path on Android
 * R and later collects volume mount events and starts a copy after a delay. launchCopy runs one
 * copy job at a time: it finds the source folder, clears the local folder, copies file by file and
 * then republishes the sorted local list. Detach, unmount and eject cancel the job and reset the
 * counters.
 */
package com.evridor.apps.digitalsignage.util

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.storage.StorageManager
import androidx.core.content.IntentCompat
import com.evridor.apps.digitalsignage.SlideshowMode
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/*
Helper class to handle scanning and media files from the USB.
 */
class USBHelper(context: Context) {
    private val storageManager = context.getSystemService(StorageManager::class.java)
    private val filesDir = context.filesDir
    private var copyJob: Job? = null
    private var volumeMountJob: Job? = null
    /**
     * Compared against the class of the attached device's first interface, so only mass storage
     * devices start mount polling.
     */
    val mUSBClassMassStorage = UsbConstants.USB_CLASS_MASS_STORAGE

    /**
     * While this is CLOUD, both receivers return before touching any state, so USB events are
     * ignored entirely.
     */
    var mSlideshowMode = SlideshowMode.UNKNOWN

    // Receive MEDIA_MOUNTED and MEDIA_UNMOUNTED broadcasts
    private val usbMountReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // A mount starts a copy with no delay, but only when read permission is already granted;
        // otherwise only the mounted flag changes. Unmount, bad removal and eject all clear the
        // state and cancel any running copy.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (ctx == null || intent == null || mSlideshowMode == SlideshowMode.CLOUD) return

            if (intent.action == Intent.ACTION_MEDIA_MOUNTED) {
                _usbMediaMounted.value = true

                if (ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchCopy(0)
                }
            }

            if (intent.action == Intent.ACTION_MEDIA_UNMOUNTED ||
                    intent.action == Intent.ACTION_MEDIA_BAD_REMOVAL ||
                    intent.action == Intent.ACTION_MEDIA_EJECT
            ) {
                _usbMediaMounted.value = false
                resetState()
            }
        }
    }

    // Receive USBManager.ACTION_USB_DEVICE_ATTACHED and ACTION_USB_DEVICE_DETACHED broadcasts
    private val usbAttachReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null || mSlideshowMode == SlideshowMode.CLOUD) return

            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                _usbConnected.value = true
                // Below Android R only the connected flag is set here, and copying depends on the
                // mount broadcast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Only continue for mass storage devices
                    val usbDevice =
                            IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    // A missing device gives null, which never equals the class constant, so the
                    // receiver returns without polling.
                    if (usbDevice?.getInterface(0)?.interfaceClass != mUSBClassMassStorage)
                        return

                    // Poll manually for volume mounts
                    StorageMountPoller.startPolling(1000, storageManager)
                    // One collector at a time: the one of an earlier attach stops.
                    volumeMountJob?.cancel()
                    // The collector runs in GlobalScope, so it keeps running until the next attach
                    // cancels it. Every removable volume event clears the published list and
                    // restarts the copy after 2000 ms.
                    volumeMountJob = GlobalScope.launch() {
                        StorageMountPoller.volumeMountEvent.collect { volume ->
                            if (volume.isRemovable == false) return@collect
                            _usbMediaMounted.value = true
                            launchCopy(2000)
                        }
                    }
                }
            }

            // Polling restarts on R and later before the reset. resetState cancels the copy job
            // but not the volume collector.
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    StorageMountPoller.startPolling(1000, storageManager)
                }
                resetState()
            }
        }
    }

    /**
     * The receivers above read these flows only inside onReceive, and that runs only after init
     * has registered them, so declaring the flows after the receivers is fine.
     */
    private val _usbConnected = MutableStateFlow(false)
    private val _usbMediaMounted = MutableStateFlow(false)
    private val _fileBeingCopied = MutableStateFlow("")
    private val _error = MutableStateFlow("")
    private val _progress = MutableStateFlow(0)
    private val _numFilesToCopy = MutableStateFlow(0)
    private val _mediaFiles = MutableStateFlow<Array<File>>(arrayOf())
    private val _processingDone = MutableStateFlow(false)

    /**
     * Observers get StateFlow views only, so every write goes through this class.
     */
    val usbState = object : USBState {
        override val usbConnected: StateFlow<Boolean> get() = _usbConnected
        override val usbMediaMounted: StateFlow<Boolean> get() = _usbMediaMounted
        override val fileBeingCopied: StateFlow<String> get() = _fileBeingCopied
        override val error: StateFlow<String> get() = _error
        override val progress: StateFlow<Int> get() = _progress
        override val numFilesToCopy: StateFlow<Int> get() = _numFilesToCopy
        override val mediaFiles: StateFlow<Array<File>> get() = _mediaFiles
        override val processingDone: StateFlow<Boolean> get() = _processingDone
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageMountPoller.initialize(storageManager)
        }

        val usbMountFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            // Media broadcasts carry a file URI for the mount path. A filter with no data scheme
            // would not match intents that carry data.
            addDataScheme("file")
        }

        context.applicationContext.registerReceiver(usbMountReceiver, usbMountFilter)

        val usbAttachFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        context.applicationContext.registerReceiver(usbAttachReceiver, usbAttachFilter)

        // Mark processing as done once all files to copy have been copied
        GlobalScope.launch(Dispatchers.Main) {
            // Collected on Main for the life of the process. If the total is 3, progress values 0,
            // 1 and 2 give false and 3 gives true. A total of 0 always gives false.
            _progress.collect { progress ->
                _processingDone.value = _numFilesToCopy.value > 0 && progress == _numFilesToCopy.value
            }
        }

        // At startup, scan for local files
        _mediaFiles.value = getLocalMediaFiles()
    }

    // Local media files, sorted by name ignoring case
    fun getLocalMediaFiles(): Array<File> {
        val localShoMediaDir = File(filesDir, "SHO-MEDIA")
        if (localShoMediaDir.isDirectory) {
            val localMediaFiles = localShoMediaDir.listFiles()
            if (localMediaFiles != null) {
                // Case-insensitive order: "b.jpg" and "A.png" come out as A.png, then b.jpg. If
                // the folder is missing or cannot be listed, the result is an empty array.
                localMediaFiles.sortWith(Comparator { o1, o2 ->
                    o1.name.compareTo(o2.name, true)
                })
                return localMediaFiles
            }
        }
        return arrayOf()
    }

    /**
     * Copies the drive's SHO-MEDIA after waitMs, then publishes the local files. The list is
     * cleared first so observers drop files that are about to be deleted from local storage, and a
     * copy that is still running for the same drive stops first.
     */
    private fun launchCopy(waitMs: Long) {
        _mediaFiles.value = arrayOf()
        copyJob?.cancel()
        // Both steps run on Main. The byte copying switches to IO inside copyFileToDir. Cancelling
        // takes effect at suspension points, such as the delay or the gap between files. The list
        // is republished even when the copy returned early with an error.
        copyJob = GlobalScope.launch() {
            withContext(Dispatchers.Main) {
                delay(waitMs)
                copyShoMediaFilesToLocal()
            }
            withContext(Dispatchers.Main) {
                _mediaFiles.value = getLocalMediaFiles()
            }
        }
    }

    /**
     * If no source folder is found, local files stay as they are. Once a source is found, local
     * files are deleted before the media check, so a drive with no media leaves the local folder
     * empty.
     */
    suspend fun copyShoMediaFilesToLocal() {
        // Find the USB's mount dir
        val externalShoMediaDir = getExternalShoMediaDir(storageManager)
        if (externalShoMediaDir == null) {
            _error.value = "Couldn't find SHO-MEDIA directory"
            return
        }

        // Delete all existing local files, so we get new ones
        val localShoMediaDir = File(filesDir, "SHO-MEDIA")
        if (localShoMediaDir.exists()) {
            // Only direct children are removed. File.delete fails on non-empty subdirectories, so
            // those remain.
            deleteFilesInDir(localShoMediaDir)
        } else {
            localShoMediaDir.mkdir()
        }

        // Copy external media directory to local directory
        val externalMediaFiles = getMediaFilesFromDir(externalShoMediaDir)
        if (externalMediaFiles.isEmpty()) {
            _error.value = "No media files found under SHO-MEDIA dir"
            return
        }

        try {
            // Files copied before an IOException stay in the local folder. The file name is
            // cleared afterwards in both cases.
            copyFilesToDir(externalMediaFiles, localShoMediaDir)
        } catch (e: IOException) {
            // The drive was pulled or a file could not be read: the copy stops there.
            _error.value = "Copying failed: ${e.message}"
        }

        // Reset progress after copy is done
        _fileBeingCopied.value = ""
    }

    private fun deleteFilesInDir(baseDir: File) {
        if (baseDir.exists() && baseDir.isDirectory) {
            val files = baseDir.listFiles()
            if (files != null) for (f in files) {
                f.delete() 
            }
        }
    }

    // Loop thru list of all mounted storages and find the one that is removable (= USB)
    private fun getExternalShoMediaDir(storageManager: StorageManager): File? {
        // Searches in this order and returns the first match: removable volumes that have a UUID
        // (N and later), any directory under /storage, then subfolders of /mnt/usb and
        // /mnt/media_rw. For example, a volume with UUID ABCD-1234 below R resolves to
        // /storage/ABCD-1234/SHO-MEDIA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (storageVolume in storageManager.storageVolumes) {
                if (storageVolume != null) {
                    val uuid = storageVolume.uuid
                    if (uuid != null && storageVolume.isRemovable) {
                        val dirPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            storageVolume.directory?.absolutePath ?: "/storage/$uuid"
                        } else {
                            "/storage/$uuid"
                        }
                        val externalShoMediaDir = File(dirPath, "SHO-MEDIA")
                        if (externalShoMediaDir.exists() && externalShoMediaDir.isDirectory) {
                            return externalShoMediaDir
                        }
                    }
                }
            }
        }

        // Look for SHO-MEDIA in any directory under /storage
        for (f in File("/storage").listFiles { file -> file.isDirectory } ?: emptyArray()) {
            val storageExternalDir = File(f, "SHO-MEDIA")
            if (storageExternalDir.isDirectory) {
                return storageExternalDir
            }
        }

        // Check for /mnt/usb, some devices mount it there
        var mntUsb = File("/mnt/usb");
        if (mntUsb.exists()) {
            // The error flow doubles as a status line here, and later steps overwrite it.
            _error.value = "Checking alternate mount point for usb: /mnt/usb";
            for (f in mntUsb.listFiles { file -> file.isDirectory } ?: emptyArray()) {
                if (f.isDirectory) {
                    var usbSubDir = File(f, "SHO-MEDIA");
                    if (usbSubDir.isDirectory) {
                        return usbSubDir;
                    }
                }
            }
            _error.value = "No media found under /mnt/usb";   
        }
        
        // Check for /mnt/media_rw, some devices mount it there
        var mntMediaRw = File("/mnt/media_rw");
        if (mntMediaRw.exists()) {
            _error.value = "Checking alternate mount point for usb: /mnt/media_rw"
            for (f in mntMediaRw.listFiles { file -> file.isDirectory } ?: emptyArray()) {
                if (f.isDirectory) {
                    var usbSubDir = File(f, "SHO-MEDIA")
                    if (usbSubDir.isDirectory) {
                        return usbSubDir
                    }
                }
            }

            _error.value = "No media found under /mnt/media_rw"
        }

        return null
    }

    /**
     * Only the top level of SHO-MEDIA is scanned, and the array keeps listFiles order unsorted.
     */
    private fun getMediaFilesFromDir(baseDir: File): Array<File> {
        if (baseDir.isDirectory && baseDir.exists()) {
            val files = baseDir.listFiles { file -> file != null && (isImageType(file) || isVideoType(file)) }
            if (files != null) {
                return files
            }
        }
        return arrayOf()
    }

    // Filter out files with "." prefix in name, like: .Spotlight-V100, like .fseventsd which have weird names
    private fun isImageType(inFile: File) = !inFile.name.startsWith(".") && isFileImageType(inFile.name)
    private fun isVideoType(inFile: File) = !inFile.name.startsWith(".") && isFileVideoType(inFile.name)

    /**
     * Both early returns leave progress and the total untouched from any earlier run.
     */
    private suspend fun copyFilesToDir(inFiles: Array<File>, outDir: File) {
        if (inFiles.isEmpty()) return
        if (!outDir.exists() || !outDir.isDirectory) return

        // Progress starts again from 0 and the total is set before the first copy, so the done
        // check has it.
        _progress.value = 0
        _numFilesToCopy.value = inFiles.size

        // Copy files to new dir on device
        for (f in inFiles) {
            // Files are copied one after another. An IOException from one file skips all later
            // files and goes to the caller's catch.
            copyFileToDir(f, outDir)
        }
    }

    /**
     * The file name is set on the caller's dispatcher (Main) before the IO work starts. A missing
     * input file is skipped without counting toward progress.
     */
    private suspend fun copyFileToDir(inFile: File, outDir: File) {
        if (!inFile.exists()) return
        if (!outDir.exists() || !outDir.isDirectory) return

        _fileBeingCopied.value = inFile.name
        // Copy on non-UI thread
        withContext(Dispatchers.IO) {
            // An existing file with the same name is overwritten.
            val outFile = File(outDir, inFile.name)
            inFile.inputStream().use { inputStream ->
                outFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            // Progress rises only after both streams are closed, so reaching the total means every
            // counted file is fully written.
            withContext(Dispatchers.Main) {
                _progress.value++
            }
        }
    }

    /**
     * The published media list is left alone, so the last copied files can still be shown. Setting
     * progress to 0 makes processingDone end up false.
     */
    private fun resetState() {
        copyJob?.cancel();
        _usbConnected.value = false
        _usbMediaMounted.value = false
        _fileBeingCopied.value = ""
        _error.value = ""
        _progress.value = 0
        _numFilesToCopy.value = 0
    }
}
