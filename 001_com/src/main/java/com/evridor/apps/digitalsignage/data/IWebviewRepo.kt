/*
 * Contract for fetching a device's latest alert or playlist info, downloading playlist payloads
 * and checking whether they are outdated, and reading the payload directories, device name and
 * active playlist. Only the fetch and the download suspend.
 */
package com.evridor.apps.digitalsignage.data

import com.evridor.apps.digitalsignage.AlertOrPlaylistResp
import com.evridor.apps.digitalsignage.DeviceData

import java.io.File

interface IWebviewRepo {
    suspend fun fetchLatestPayloadInfo(deviceKey: String, deviceData: DeviceData): AlertOrPlaylistResp?
    suspend fun downloadWebviewPayload(playlistInfo: AlertOrPlaylistResp.Playlist)
    fun isPlaylistOutdated(playlistInfo: AlertOrPlaylistResp.Playlist): Boolean
    fun getWebviewPayloadDir(): File
    fun getEInkPayloadDir(): File
    fun getDeviceName(): String
    fun getActivePlaylist(): String
    fun clearActivePlaylist()
}
