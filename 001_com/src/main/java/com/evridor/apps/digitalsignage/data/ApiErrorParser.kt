package com.evridor.apps.digitalsignage.data

import android.util.Log
import com.google.gson.Gson
import com.evridor.apps.digitalsignage.AlertOrPlaylistResp
import com.evridor.apps.digitalsignage.DeviceSettings
import retrofit2.HttpException

/**
 * Utility class to parse error responses from the server.
 * Error responses may carry device settings, so they are parsed to extract them.
 */
object ApiErrorParser {
    
    private val gson = Gson()
    
    /**
     * Parses an HttpException to extract settings from error response.
     * @param httpException The HTTP exception containing error response
     * @return ErrorResponse built from the body, or one carrying the HTTP code if nothing could be parsed
     */
    fun parseErrorResponse(httpException: HttpException): ErrorResponse? {
        // Any failure while reading or parsing still yields an ErrorResponse with the HTTP code,
        // so every path here returns non-null.
        return try {
            // string() consumes the body, so it is read once here and the same text is reused for
            // every format attempt.
            val errorBody = httpException.response()?.errorBody()?.string()
            if (errorBody.isNullOrEmpty()) {
                ErrorResponse(status = httpException.code())
            } else {
                // Try each known format in turn
                tryParseAsPlaylist(errorBody)
                    ?: tryParseAsErrorResponse(errorBody)
                    ?: tryParseAsDirectSettings(errorBody)
                    ?: ErrorResponse(
                        message = errorBody,
                        status = httpException.code()
                    )
            }
        } catch (e: Exception) {
            // Reached when reading the body fails; the parse attempts catch their own errors.
            Log.e("DigitalSignage", "Exception parsing error response: ${e.message}")
            ErrorResponse(
                message = "Parse error: ${e.message}",
                status = httpException.code()
            )
        }
    }
    
    /**
     * Returns null unless the body parses as a playlist with non-null settings, letting the next
     * format be tried.
     */
    private fun tryParseAsPlaylist(errorBody: String): ErrorResponse? {
        return try {
            val playlist = gson.fromJson(errorBody, AlertOrPlaylistResp.Playlist::class.java)
            // A playlist without settings counts as no match.
            playlist.settings?.let { settings ->
                ErrorResponse(settings = settings, status = null)
            }
        } catch (_: Exception) {
            null
        }
    }
    
    /**
     * Returns null unless the body holds at least one of the error response's fields, so a bare
     * settings object is left to the next format.
     */
    private fun tryParseAsErrorResponse(errorBody: String): ErrorResponse? {
        return try {
            gson.fromJson(errorBody, ErrorResponse::class.java)
                ?.takeIf { it.message != null || it.settings != null || it.status != null }
        } catch (_: Exception) {
            null
        }
    }
    
    private fun tryParseAsDirectSettings(errorBody: String): ErrorResponse? {
        return try {
            val settings = gson.fromJson(errorBody, DeviceSettings::class.java)
            // Settings parsed straight from the body carry no code.
            ErrorResponse(settings = settings, status = null)
        } catch (_: Exception) {
            null
        }
    }
    
    /**
     * The playlist holds only the parsed settings, which are null when the body gave none; its
     * other fields keep their defaults.
     */
    fun createPlaylistFromError(httpException: HttpException): AlertOrPlaylistResp.Playlist {
        val errorResponse = parseErrorResponse(httpException)
        return AlertOrPlaylistResp.Playlist(
            settings = errorResponse?.settings
        )
    }
}
