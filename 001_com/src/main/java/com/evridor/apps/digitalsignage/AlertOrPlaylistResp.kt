/*
 * Models the two forms a payload reply can take, a playlist to show or an alert, as variants of
 * one sealed interface so callers must handle both. The type field defaults to 0 for playlists and
 * 1 for alerts.
 */
package com.evridor.apps.digitalsignage

sealed interface AlertOrPlaylistResp {
    data class Playlist(
        val type: Int = 0,
        val uuid: String = "",
        val name: String = "",
        val publishedAt: Long = -1,
        val payloadUrl: String = "",
        val deviceName: String = "",
        val settings: DeviceSettings? = null,
        val eInkDisplay: Boolean = false,
    ) : AlertOrPlaylistResp

    /**
     * Several alert fields are nullable yet default to empty or 0, so code reading them must
     * handle both null and empty.
     */
    data class Alert(
        val type: Int = 1,
        val title: String = "",
        val description: String = "",
        val instructions: String? = "",
        val backgroundColor: String? = "",
        val imageUrl: String? = "",
        val audioUrl: String? = "",
        val audioRepeat: Int? = 0,
        val textColor: String? = "",
        val expiresAt: Long = -1,
    ) : AlertOrPlaylistResp
}
