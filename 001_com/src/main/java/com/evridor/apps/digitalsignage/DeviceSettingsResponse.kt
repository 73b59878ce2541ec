package com.evridor.apps.digitalsignage

/**
 * success defaults to false when the server leaves it out.
 */
data class DeviceSettingsResponse(
    val success: Boolean = false
)
