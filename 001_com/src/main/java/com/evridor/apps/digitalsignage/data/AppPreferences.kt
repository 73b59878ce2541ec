/*
 * Stores slide playback and display preferences as string codes, a duration in milliseconds and
 * two flags, each with a default. The isValid properties test a code against a fixed list of enum
 * values and the duration against a range. The getters turn a code back into its enum entry,
 * falling back to the entry whose value is the constructor default when nothing matches.
 */
package com.evridor.apps.digitalsignage.data

import com.evridor.apps.digitalsignage.CacheClearInterval
import com.evridor.apps.digitalsignage.SlideAnimTypes
import com.evridor.apps.digitalsignage.SlideConstants
import com.evridor.apps.digitalsignage.SlideContentTypes
import com.evridor.apps.digitalsignage.SlidePlayerTypes

data class AppPreferences(
    val slideAnim: String = SlideAnimTypes.SLIDE.value,
    val slideContent: String = SlideContentTypes.FIT.value,
    val slideDurationMS: Long = SlideConstants.DEFAULT_SLIDE_DURATION_MS,
    val cloudIconVisibility: Boolean = false,
    val slidePlayer: String = SlidePlayerTypes.EXOPLAYER.value,
    val cacheClearInterval: String = CacheClearInterval.MEDIUM.value,
    val playlistAssignQrEnabled: Boolean = false,
) {
    val isValidSlideAnimation: Boolean
        get() = listOf(SlideAnimTypes.SLIDE.value, SlideAnimTypes.FADE.value, SlideAnimTypes.ZOOM.value)
            .contains(slideAnim)

    val isValidSlideContent: Boolean
        get() = listOf(SlideContentTypes.FIT.value, SlideContentTypes.FILL.value).contains(slideContent)

    val isValidSlidePlayer: Boolean
        get() = listOf(SlidePlayerTypes.EXOPLAYER.value, SlidePlayerTypes.MEDIAPLAYER.value)
            .contains(slidePlayer)

    val isValidCacheClearInterval: Boolean
        get() = listOf(
            CacheClearInterval.HIGH.value,
            CacheClearInterval.MEDIUM.value,
            CacheClearInterval.LOW.value
        ).contains(cacheClearInterval)

    /**
     * Both ends are inclusive: 1000 and 60000 pass, while 999 or 60001 fail.
     */
    val isValidSlideDuration: Boolean
        get() = slideDurationMS in 1000L..60000L

    // Helper methods to get enum types
    fun getSlideAnimationType(): SlideAnimTypes {
        // Searches every enum entry by value, so an unrecognised string returns SLIDE rather than
        // null or an exception.
        return SlideAnimTypes.entries.find { it.value == slideAnim } ?: SlideAnimTypes.SLIDE
    }

    fun getSlideContentType(): SlideContentTypes {
        return SlideContentTypes.entries.find { it.value == slideContent } ?: SlideContentTypes.FIT
    }

    fun getSlidePlayerType(): SlidePlayerTypes {
        return SlidePlayerTypes.entries.find { it.value == slidePlayer } ?: SlidePlayerTypes.EXOPLAYER
    }

    fun getCacheClearIntervalType(): CacheClearInterval {
        // MEDIUM equals the constructor default, so an unknown stored value reads back as the
        // default interval.
        return CacheClearInterval.entries.find { it.value == cacheClearInterval } ?: CacheClearInterval.MEDIUM
    }
}
