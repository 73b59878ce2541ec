/*
 * Fetches the device's current alert or playlist from the API and keeps the matching payload
 * unpacked under filesDir. fetchLatestPayloadInfo returns the server's answer, or null when
 * offline or on most failures. isPlaylistOutdated compares a Playlist with the uuid and publish
 * time stored in shared preferences. downloadWebviewPayload downloads, unzips and records a
 * playlist, writing those two values only after a non-empty extraction, so both methods share that
 * prefs state. Web content and e-ink assets use separate folders.
 */
package com.evridor.apps.digitalsignage.data

import android.content.SharedPreferences
import android.util.Log

import com.evridor.apps.digitalsignage.AlertOrPlaylistResp
import com.evridor.apps.digitalsignage.DSAPI
import com.evridor.apps.digitalsignage.DeviceData
import com.evridor.apps.digitalsignage.DeviceKeyWrapper
import com.evridor.apps.digitalsignage.util.ConnectionChecker
import com.evridor.apps.digitalsignage.util.addCustomDataToCrashlytics
import com.evridor.apps.digitalsignage.util.downloadFile
import com.evridor.apps.digitalsignage.util.unzip

import java.io.File
import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class WebviewRepo(
    private val api: DSAPI,
    private val prefs: SharedPreferences,
    private val filesDir: File,
    private val connectionChecker: ConnectionChecker
) : IWebviewRepo {

    override suspend fun fetchLatestPayloadInfo(
        deviceKey: String,
        deviceData: DeviceData
    ): AlertOrPlaylistResp? {
        var latestInfo: AlertOrPlaylistResp? = null
        // When offline, the API is never called and the result is null.
        if (!connectionChecker.isOnline()) return latestInfo

        try {
            withContext(Dispatchers.IO) {
                // Only Playlist and Alert responses get extra handling; any other result is just
                // logged and still returned.
                latestInfo = api.getWebviewPayloadInfo(DeviceKeyWrapper(deviceKey, deviceData))
                when (val info = latestInfo) {
                    is AlertOrPlaylistResp.Playlist -> {
                        addCustomDataToCrashlytics("playlist_uuid", info.uuid)
                        // A null deviceName leaves the previously stored name unchanged.
                        info.deviceName?.let { prefs.edit().putString(DEVICE_NAME, it).apply() }
                    }
                    is AlertOrPlaylistResp.Alert -> {
                        addCustomDataToCrashlytics("alert_title", info.title)
                    }
                    else -> Log.e("DigitalSignage", "Fetching Alert of Playlist failed")
                }
            }
        } catch (e: HttpException) {
            Log.d("DigitalSignage", "HttpException when fetching payload info: ${e.response()}")
            when (e.code()) {
                // Only 403 and 404 produce a result, built from the error body; every other HTTP
                // code leaves latestInfo null.
                HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND -> {
                    Log.d("DigitalSignage", "No playlist assigned or no schedule present")
                    latestInfo = ApiErrorParser.createPlaylistFromError(e)
                }
            }
        } catch (e: Exception) {
            // Any non-HTTP exception is logged and swallowed, so the method returns whatever
            // latestInfo held, normally null.
            Log.d("DigitalSignage", "Exception when fetching payload info: ${e.message}")
        }
        return latestInfo
    }

    override fun isPlaylistOutdated(playlistInfo: AlertOrPlaylistResp.Playlist): Boolean {
        val activePlaylistUUID = prefs.getString(ACTIVE_PLAYLIST_UUID, "")
        val activatePlaylistPublishedAt = prefs.getLong(ACTIVE_PLAYLIST_PUBLISHED_AT, 0)
        // Example: stored "a" published at 100 and incoming "a" at 150 gives true; same uuid at
        // 100 gives false. After clearActivePlaylist the stored uuid is empty, so any playlist
        // with a non-empty uuid counts as outdated.
        return playlistInfo.publishedAt > activatePlaylistPublishedAt || playlistInfo.uuid != activePlaylistUUID
    }

    override suspend fun downloadWebviewPayload(playlistInfo: AlertOrPlaylistResp.Playlist) {
        if (!connectionChecker.isOnline() || playlistInfo.payloadUrl.isEmpty()) return

        val downloadUrl = playlistInfo.payloadUrl
        // Example: uuid "abc" with publishedAt 170 gives "abc_170.zip".
        val filename = playlistInfo.uuid + "_" + playlistInfo.publishedAt + ".zip"
        val outputZipFile = File(filesDir, filename)

        // Download the zip file to file directory using a coroutine
        withContext(Dispatchers.IO) {
            try {
                downloadFile(downloadUrl, outputZipFile)
            } catch (e: Exception) {
                Log.d("DigitalSignage", "Error saving payload zip: ${e.message}")
            }
        }

        // A failed download is only logged above, so this existence check is what stops the
        // method.
        if (!outputZipFile.exists()) return // Error downloading zip file

        val extractsToFolder = if (playlistInfo.eInkDisplay) E_INK_FOLDER else WEBVIEW_FOLDER
        val extractedZipFolder = File(filesDir, extractsToFolder)

        // Delete existing extracted files in current payload folder
        if (extractedZipFolder.exists()) {
            // Clears the target folder's contents so no files from the previous payload stay next
            // to the new one.
            extractedZipFolder.listFiles()?.forEach { it.deleteRecursively() }
        }

        // Unzip downloaded zip to payload folder
        withContext(Dispatchers.IO) {
            try {
                unzip(outputZipFile, extractedZipFolder)
            } catch (e: Exception) {
                Log.d("DigitalSignage", "Error when extracting zip file: ${e.message}")
            }
        }

        // Stop if the zip was not extracted to the directory
        val filesExtracted = if (extractedZipFolder.exists()) extractedZipFolder.listFiles() else null
        // Returning here leaves the stored uuid and time unchanged, so isPlaylistOutdated stays
        // true for this playlist.
        if (filesExtracted.isNullOrEmpty()) {
            Log.d("DigitalSignage", "Extracted folder doesn't exist")
            return
        }

        // Delete the downloaded zip and store the active playlist in shared prefs
        withContext(Dispatchers.IO) { outputZipFile.delete() }

        // Written last, so the playlist counts as active only after its files were extracted.
        prefs.edit().apply {
            putString(ACTIVE_PLAYLIST_UUID, playlistInfo.uuid)
            putLong(ACTIVE_PLAYLIST_PUBLISHED_AT, playlistInfo.publishedAt)
            apply()
        }
    }

    override fun getWebviewPayloadDir(): File {
        return File(filesDir, WEBVIEW_FOLDER)
    }

    override fun getEInkPayloadDir(): File {
        return File(filesDir, E_INK_FOLDER)
    }

    override fun clearActivePlaylist() {
        prefs.edit().apply {
            putString(ACTIVE_PLAYLIST_UUID, "")
            putLong(ACTIVE_PLAYLIST_PUBLISHED_AT, 0)
            // Resetting the uuid to empty and the time to 0 makes the next isPlaylistOutdated call
            // true for any playlist with a non-empty uuid.
            apply()
        }
    }

    override fun getActivePlaylist(): String {
        return prefs.getString(ACTIVE_PLAYLIST_UUID, "")!!
    }

    override fun getDeviceName(): String {
        return prefs.getString(DEVICE_NAME, "") ?: ""
    }
}
