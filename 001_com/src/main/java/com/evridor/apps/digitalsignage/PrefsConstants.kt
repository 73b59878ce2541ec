/*
 * Declares string key constants inside an interface's companion object, so callers read them as
 * PrefsConstants.NAME without implementing or instantiating anything.
 */
package com.evridor.apps.digitalsignage

interface PrefsConstants {
    companion object {
        const val CACHE_CLEAR_INTERVAL = "cache_clear_interval"
        const val CLOUD_ICON_VISIBILITY = "cloud_icon_visibility"
        const val SLIDE_PLAYER = "slide_player"
        const val SLIDE_CONTENT = "slide_content"
        const val SLIDE_ANIM = "slide_anim"
        /**
         * The stored key text drops the seconds unit that the constant name carries.
         */
        const val SLIDE_DURATION_SECS = "slide_duration"
        const val CRASHLYTICS_ENABLED = "crashlytics_enabled"
        const val REGISTERED = "registered"
        const val PLAYLIST_ASSIGN_QR_ENABLED = "playlist_assign_qr_enabled"
    }
}
