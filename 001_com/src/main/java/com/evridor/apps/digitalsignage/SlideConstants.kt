package com.evridor.apps.digitalsignage

/**
 * Slides change every 8 s and the playlist is checked every 20 s. ANIM_DURATION is an Int, not a
 * Long.
 */
internal interface SlideConstants {
    companion object {
        // number of milliseconds to wait between next slide
        const val DEFAULT_SLIDE_DURATION_MS: Long = 8000
        // number of milliseconds to check for new playlist
        const val PLAYLIST_REFRESH_INTERVAL: Long = 20000
        // Duration in ms, how long the slide animation should last
        const val ANIM_DURATION = 500
    }
}
