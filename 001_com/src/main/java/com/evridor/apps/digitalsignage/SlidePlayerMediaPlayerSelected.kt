/*
 * Sets the shared expanded flag to false, then saves MEDIAPLAYER as the slide player through the
 * settings manager, as a no-argument callback.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState
import com.evridor.apps.digitalsignage.data.SettingsManager

internal class SlidePlayerMediaPlayerSelected(private val settingsManager: SettingsManager, private val slidePlayerExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        slidePlayerExpanded.value = false
        settingsManager.updateSlidePlayer(SlidePlayerTypes.MEDIAPLAYER)
    }
}
