/*
 * Request body that pairs a device key with the settings to store for it.
 */
package com.evridor.apps.digitalsignage

data class DeviceSettingsRequest(
    val key: String,
    val settings: DeviceSettings
)
