/*
 * Declares the Retrofit endpoints the device calls as suspend functions, so each call must run
 * inside a coroutine. Four of them post a DeviceKeyWrapper to identify the device, while register,
 * device settings and slide updates send their own request types.
 */
package com.evridor.apps.digitalsignage

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DSAPI {
    @POST("/register")
    suspend fun register(@Body data: RegisterDeviceBody): RegisterResp

    @POST("/unregister")
    suspend fun unregister(@Body data: DeviceKeyWrapper): UnregisterResp

    @POST("/status")
    suspend fun status(@Body data: DeviceKeyWrapper): StatusResp

    @POST("/checkLicenseExpiry")
    suspend fun checkLicenseExpiry(@Body data: DeviceKeyWrapper): LicenseExpiryResp

    @POST("/device/settings")
    suspend fun updateDeviceSettings(@Body data: DeviceSettingsRequest): DeviceSettingsResponse

    @POST("/")
    suspend fun getWebviewPayloadInfo(@Body data: DeviceKeyWrapper): AlertOrPlaylistResp

    @POST("/updateActiveSlideInfo")
    suspend fun updateActiveSlideInfo(@Body data: UpdateActiveSlideInfoReq): UpdateActiveSlideInfoResp

    /**
     * This is the only GET endpoint and the only one that sends no body.
     */
    @GET("/checkForUpdates")
    suspend fun checkForUpdates(): CheckUpdatesResp
}
