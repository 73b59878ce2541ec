package com.evridor.apps.digitalsignage

/**
 * expired defaults to false when the server leaves it out.
 */
data class LicenseExpiryResp(
    val expired: Boolean = false
)
