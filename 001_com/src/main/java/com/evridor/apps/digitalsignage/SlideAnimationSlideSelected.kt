/*
 * Closes the expanded animation selector by clearing its flag, then stores SLIDE as the chosen
 * slide animation.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState
import com.evridor.apps.digitalsignage.data.SettingsManager

class SlideAnimationSlideSelected(
    private val settingsManager: SettingsManager,
    private val slideAnimExpanded: MutableState<Boolean>
) : () -> Unit {
        override fun invoke() {
    slideAnimExpanded.value = false
    settingsManager.updateSlideAnimation(SlideAnimTypes.SLIDE)
}
}
