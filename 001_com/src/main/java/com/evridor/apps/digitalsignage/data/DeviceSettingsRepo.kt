package com.evridor.apps.digitalsignage.data

import android.util.Log

import com.evridor.apps.digitalsignage.DSAPI
import com.evridor.apps.digitalsignage.DeviceSettings
import com.evridor.apps.digitalsignage.DeviceSettingsRequest
import com.evridor.apps.digitalsignage.util.ConnectionChecker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends device settings to the server. Being offline and any errors are reported as false instead
 * of being thrown.
 */
class DeviceSettingsRepo(
    private val api: DSAPI,
    private val connectionChecker: ConnectionChecker
) : IDeviceSettingsRepo {

    /**
     * Update device settings with the server
     * @param deviceKey Unique device identifier
     * @param settings Device settings to update
     * @return Boolean indicating success
     */
    override suspend fun updateDeviceSettings(deviceKey: String, settings: DeviceSettings): Boolean {
        // First check connectivity as this is a direct API call
        if (!connectionChecker.isOnline()) {
            Log.w("DigitalSignage", "DeviceSettingsRepo: Cannot update device settings - not connected to internet")
            // Return false to indicate failure
            return false
        }

        // Any exception, including network and response-parsing failures, ends in false rather
        // than reaching the caller.
        try {
            // Launch in IO dispatcher to avoid blocking main thread
            val response = withContext(Dispatchers.IO) {
                api.updateDeviceSettings(
                    DeviceSettingsRequest(
                        key = deviceKey,
                        settings = settings
                    )
                )
            }
            // A request that went through still yields false when the server's success flag is
            // false.
            return response.success
        } catch (e: Exception) {
            Log.e("DigitalSignage", "DeviceSettingsRepo: Exception when updating device settings: ${e.message}")
            return false
        }
    }
}
