package com.evridor.apps.digitalsignage

/**
 * Settings the server keeps for a device. A null field was not given and leaves the local value.
 */
data class DeviceSettings(
    val showPlaylistQR: Boolean? = null
)
