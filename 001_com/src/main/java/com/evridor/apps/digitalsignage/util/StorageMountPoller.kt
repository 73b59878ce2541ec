/*
 * Watches the device's storage volumes by polling them on a background coroutine and emits a
 * volume on the mount or unmount shared flow when a removable volume appears in, or disappears
 * from, the previous snapshot. `initialize` seeds that snapshot so volumes already present are not
 * reported. `startPolling` then compares on each interval. Polling ends after a check that finds a
 * change, or after a fixed number of rounds, so callers must call `startPolling` again to keep
 * watching.
 */
package com.evridor.apps.digitalsignage.util

import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object StorageMountPoller {

    private var pollingJob: Job? = null
    /**
     * Snapshot from the last check, compared through StorageVolume equality via `contains`.
     */
    private val knownVolumes = mutableSetOf<StorageVolume>()


    /**
     * With no replay or buffer, an emit while nobody is collecting is dropped, so collectors must
     * subscribe before polling starts.
     */
    private val _volumeMountEvent = MutableSharedFlow<StorageVolume>()
    val volumeMountEvent = _volumeMountEvent.asSharedFlow()
    private val _volumeUnmountEvent = MutableSharedFlow<StorageVolume>()
    val volumeUnmountEvent = _volumeUnmountEvent.asSharedFlow()

    fun initialize(inStorageManager: StorageManager) {
        knownVolumes.clear()
        knownVolumes.addAll(inStorageManager.storageVolumes)
    }

    fun startPolling(intervalMs: Long = 2000L, inStorageManager: StorageManager) {
        // Keeps a single polling job alive, so a second call while one runs is ignored along with
        // its interval and manager.
        if (pollingJob?.isActive == true) return

        pollingJob = CoroutineScope(Dispatchers.Default).launch {
            var loop = 0
            while (isActive) {
                Log.d("SHO", "Checking for new devices")
                checkForNewDevices(inStorageManager)
                delay(intervalMs)
                loop++
                if (loop > 10) {
                    stopPolling()
                }
            }
        }
    }

    private suspend fun checkForNewDevices(inStorageManager: StorageManager) {
        val currentVolumes = inStorageManager.storageVolumes

        currentVolumes.forEach { volume ->
            if (!knownVolumes.contains(volume) && volume.isRemovable) {
                Log.d("SHO", "New volume detected: " + volume.getDescription(null))
                _volumeMountEvent.emit(volume)
                // Cancelling ends the loop at its next `isActive` or `delay`.
                stopPolling()
            }
        }
        knownVolumes.forEach { volume ->
            if (!currentVolumes.contains(volume) && volume.isRemovable) {
                Log.d("SHO", "Volume removed: " + volume.getDescription(null))
                _volumeUnmountEvent.emit(volume)
                stopPolling()
            }
        }
        // Replacing the snapshot means each change is reported only once.
        knownVolumes.clear()
        knownVolumes.addAll(currentVolumes)
    }

    /**
     * After a reset the next check treats every removable volume present as newly mounted.
     */
    fun reset() {
        knownVolumes.clear()
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }


}
