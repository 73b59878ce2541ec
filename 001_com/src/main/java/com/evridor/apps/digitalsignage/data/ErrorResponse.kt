/*
 * Error payload whose message, settings and status may each be absent.
 */
package com.evridor.apps.digitalsignage.data

import com.evridor.apps.digitalsignage.DeviceSettings

data class ErrorResponse(
    val message: String? = null,
    val settings: DeviceSettings? = null,
    val status: Int? = null
)
