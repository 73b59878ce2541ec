package com.evridor.apps.digitalsignage

/**
 * Request body naming the device. deviceData is sent only with the payload request; left null,
 * Gson leaves it out of the JSON.
 */
data class DeviceKeyWrapper(
    val deviceKey: String,
    val deviceData: DeviceData? = null
)
