package com.evridor.apps.digitalsignage.data

import kotlinx.coroutines.flow.Flow

/**
 * Registration returns a Flow, so it can emit several statuses over time. The other calls each
 * return a single result.
 */
interface ILicenseRepo {

    /**
     * Register a device with a license
     */
    fun register(deviceKey: String): Flow<RegStatus>
    /**
     * Check if the license for a device has expired
     */
    suspend fun checkLicenseExpiry(deviceKey: String): Boolean
    /**
     * Unregister a device
     */
    suspend fun unregister(deviceKey: String): Boolean
    /**
     * Check registration status of a device
     */
    suspend fun registrationStatus(deviceKey: String): RegStatus

}
