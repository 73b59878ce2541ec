/*
 * Sets the shared expanded flag to false, then saves ZOOM as the slide animation through the
 * settings manager, as a no-argument callback.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState
import com.evridor.apps.digitalsignage.data.SettingsManager

internal class SlideAnimationZoomSelected(private val settingsManager: SettingsManager, private val slideAnimExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        slideAnimExpanded.value = false
        settingsManager.updateSlideAnimation(SlideAnimTypes.ZOOM)
    }
}
