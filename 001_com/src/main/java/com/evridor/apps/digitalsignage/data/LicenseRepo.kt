/*
 * Manages a device's registration and license state against the remote DSAPI service. It keeps two
 * flags, "registered" and "licenseExpired", in the injected encrypted preferences so that state is
 * still available offline. Each public operation checks the ConnectionChecker before making any
 * network call, and all network calls run on Dispatchers.IO. When the device is offline or a call
 * throws, the status and expiry checks fall back to the stored flags. Registration is a cold flow:
 * it requests a device id, then polls the status endpoint until it reaches a final status.
 */
package com.evridor.apps.digitalsignage.data

import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.evridor.apps.digitalsignage.DSAPI
import com.evridor.apps.digitalsignage.DeviceKeyWrapper
import com.evridor.apps.digitalsignage.RegisterDeviceBody
import com.evridor.apps.digitalsignage.RegisterResp
import com.evridor.apps.digitalsignage.StatusResp
import com.evridor.apps.digitalsignage.util.ConnectionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * The "registered" key is written by register, unregister and syncStoredStatus, and read by
 * registrationStatus.
 */
class LicenseRepo(
    private val api: DSAPI,
    private val encryptedPrefs: SharedPreferences,
    private val connectionChecker: ConnectionChecker
): ILicenseRepo {

    /**
     * Nothing runs until the flow is collected. When offline or when no id comes back, it emits
     * only ERROR. Otherwise it emits PENDING with the id, possibly further PENDING values with
     * fresh ids, and finally the status mapped from the last response.
     */
    override fun register(deviceKey: String): Flow<RegStatus> =
        flow {
            if (!connectionChecker.isOnline()) {
                Log.e("DigitalSignage","Not connected to internet, hence cannot register")
                emit(RegStatus.ERROR)
                return@flow
            }
            val deviceId = fetchRegistrationID(deviceKey)
            if (deviceId.isEmpty()) {
                Log.e("DigitalSignage","Error while fetching registration code")
                emit(RegStatus.ERROR)
                return@flow
            }
            emit(RegStatus.PENDING(deviceId = deviceId))
            // This start value only gives response a definite assignment; the loop overwrites it
            // before anything reads it.
            var response = StatusResp(RegStatus.UNREGISTERED.value)
            // Poll the server until the registration is resolved
            do {
                try {
                    response = withContext(Dispatchers.IO) { api.status(DeviceKeyWrapper(deviceKey)) }
                } catch (e: Exception) {
                    Log.e("signage", "Exception when fetching status: " + e.message.toString())
                    // Replacing the response means the final emit after the loop reports the error
                    // status.
                    response = StatusResp(RegStatus.ERROR.value)
                    break
                }
                when (RegStatus.fromInt(response.status)) {
                    is RegStatus.PENDING -> {
                        // A pending server causes one status request every five seconds.
                        delay(5000)
                    }
                    is RegStatus.REGISTERED -> {
                        // Persisting the flag lets registrationStatus answer REGISTERED while
                        // offline.
                        encryptedPrefs.edit {
                            putBoolean("registered", true)
                        }
                        break
                    }
                    is RegStatus.UNREGISTERED -> {
                        // A new id is requested and emitted with no delay, so the status is polled
                        // again at once. An empty id emits ERROR, but polling continues.
                        val deviceId = fetchRegistrationID(deviceKey)
                        if (deviceId.isNotEmpty()) {
                            emit(RegStatus.PENDING(deviceId = deviceId))
                        } else {
                            Log.e("DigitalSignage","Error while re-fetching registration code")
                            emit(RegStatus.ERROR)
                        }
                    }
                    else -> {
                        Log.e("signage","Unexpected registration status encountered")
                        // Any other status ends polling, and the final emit passes that status
                        // through unchanged.
                        break
                    }
                }
            } while (true)
            emit(RegStatus.fromInt(response.status))
        }

    override suspend fun unregister(deviceKey: String): Boolean {
        // This is true only when online, the call does not throw, and the server reports success.
        val success = if (connectionChecker.isOnline()) {
            try {
                withContext(Dispatchers.IO) { api.unregister(DeviceKeyWrapper(deviceKey)) }.success
            } catch (e: Exception) {
                Log.e("signage", "Exception when unregistering: " + e.message.toString())
                false
            }
        } else false
        // The stored flag is cleared only on a confirmed unregister; any failure leaves it as it
        // was.
        if (success) {
            encryptedPrefs.edit {
                putBoolean("registered", false)
            }
        }
        return success
    }

    override suspend fun registrationStatus(deviceKey: String): RegStatus {
        var storedRegStatus: RegStatus = RegStatus.UNREGISTERED
        // Check if user has ever registered the device
        val wasRegistered = encryptedPrefs.getBoolean("registered", false)
        // Without connection, fall back to the stored registration status
        if (!connectionChecker.isOnline()) {
            // Offline, the answer comes from the stored flag alone and the server is never asked.
            return (if (wasRegistered) RegStatus.REGISTERED else RegStatus.UNREGISTERED)
        }
        try {
            // Example: the stored flag is false and the server says REGISTERED, so the flag
            // becomes true and REGISTERED is returned.
            val response = withContext(Dispatchers.IO) { api.status(DeviceKeyWrapper(deviceKey)) }
            // Synchronize stored registration status with server-side status
            syncStoredStatus(response.status, wasRegistered)
            storedRegStatus = RegStatus.fromInt(response.status)
        } catch (e: Exception) {
            Log.e("signage","Exception when fetching status: " + e.message.toString())
            // A failed request falls back to the stored flag, the same as being offline.
            storedRegStatus = if (wasRegistered) RegStatus.REGISTERED else RegStatus.UNREGISTERED
        }
        return storedRegStatus
    }

    /**
     * This returns the server's expired flag and caches it. Offline or on an exception, it returns
     * the last cached value, or false if none was ever stored.
     */
    override suspend fun checkLicenseExpiry(deviceKey: String): Boolean {
        // Check whether there is internet connection
        if (!connectionChecker.isOnline()) {
            // In case of no connection, get stored expiry status from encrypted shared preferences
            return encryptedPrefs.getBoolean("licenseExpired", false)
        }
        var expired = false
        try {
            val response = withContext(Dispatchers.IO) { api.checkLicenseExpiry(DeviceKeyWrapper(deviceKey)) }
            expired = response.expired
            // Store license expiry status in encrypted shared preferences
            encryptedPrefs.edit {
                putBoolean("licenseExpired", expired)
            }
        } catch (e: Exception) {
            Log.e("DigitalSignage", "Exception when checking license expiry: " + e.message.toString())
            // In case of caught exception, get stored expiry status from encrypted shared preferences
            expired = encryptedPrefs.getBoolean("licenseExpired", false)
        }
        // return license expiry status
        return expired
    }

    // *** private methods ***

    private suspend fun fetchRegistrationID(deviceKey: String): String {
        // Any exception is logged and replaced by a default RegisterResp, so callers get its
        // deviceId instead of an exception and treat an empty id as failure.
        var registerResponse: RegisterResp
        try {
            registerResponse = withContext(Dispatchers.IO) {
                api.register(RegisterDeviceBody(deviceKey, false))
            }
        } catch (e: Exception) {
            Log.e("signage", "Exception when fetching deviceId: " + e.message.toString())
            registerResponse = RegisterResp()
        }
        return registerResponse.deviceId
    }

    /**
     * Synchronize stored registration status with server-side status
     */
    private fun syncStoredStatus(status: Int, stored: Boolean) {
        // The preference is written only when it disagrees with the server; statuses other than
        // REGISTERED and UNREGISTERED leave it untouched.
        if (RegStatus.fromInt(status) == RegStatus.REGISTERED && !stored) {
            encryptedPrefs.edit {
                putBoolean("registered", true)
            }
        } else if (RegStatus.fromInt(status) == RegStatus.UNREGISTERED && stored) {
            encryptedPrefs.edit {
                putBoolean("registered", false)
            }
        }
    }
}
