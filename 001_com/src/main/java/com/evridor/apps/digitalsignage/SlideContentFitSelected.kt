/*
 * Sets the shared expanded flag to false, then saves FIT as the slide content mode through the
 * settings manager, as a no-argument callback.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState
import com.evridor.apps.digitalsignage.data.SettingsManager

internal class SlideContentFitSelected(private val settingsManager: SettingsManager, private val slideContentExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        slideContentExpanded.value = false
        settingsManager.updateSlideContent(SlideContentTypes.FIT)
    }
}
