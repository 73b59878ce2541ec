/*
 * Shared preference keys and payload folder names under filesDir, used by WebviewRepo.
 */
package com.evridor.apps.digitalsignage.data

const val WEBVIEW_FOLDER = "webview_files"

const val ACTIVE_PLAYLIST_UUID = "active_playlist_uuid"

const val ACTIVE_PLAYLIST_PUBLISHED_AT = "active_playlist_published_at"

const val E_INK_FOLDER = "e_ink_assets"

const val DEVICE_NAME = "device_name"
