/*
 * Immutable value pairing a device key with whether its display is e-ink.
 */
package com.evridor.apps.digitalsignage

data class RegisterDeviceBody(
    val deviceKey: String,
    val eInkDisplay: Boolean
)
