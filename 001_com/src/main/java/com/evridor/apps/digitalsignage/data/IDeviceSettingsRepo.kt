/*
 * Suspending contract for sending a device's settings, returning whether it succeeded.
 */
package com.evridor.apps.digitalsignage.data

import com.evridor.apps.digitalsignage.DeviceSettings

interface IDeviceSettingsRepo {
    suspend fun updateDeviceSettings(deviceKey: String, settings: DeviceSettings): Boolean
}
