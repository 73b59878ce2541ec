/*
 * Two composables draw collapsible settings menus, one for the slide transition animation and one
 * for how slide content is scaled. Each holds its own remembered open flag, hands it to
 * ExpandableMenu with a toggle lambda, and fills the menu with SelectableSettingsButton rows. A
 * row is marked selected by comparing the stored preference from appPreferences with an enum
 * value, while its click handler is built from settingsManager and the same flag.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.data.AppPreferences
import com.evridor.apps.digitalsignage.data.SettingsManager

@Composable
fun SlideAnimationUI(
    settingsManager: SettingsManager,
    appPreferences: AppPreferences
) {
    // Remembered so the open state survives recomposition; it starts collapsed and is not saved,
    // so it resets when this composable leaves the composition.
    val slideAnimExpanded = remember { mutableStateOf(false) }
    // The lambda flips the flag, so a second tap on the header closes the menu again.
    ExpandableMenu(R.string.slide_animation, 30.dp, slideAnimExpanded.value,
        { slideAnimExpanded.value = !slideAnimExpanded.value },
        {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp)) {

                // Each option stores its animation type and closes the menu
                SelectableSettingsButton(
                    R.string.slide_in_out,
                    appPreferences.slideAnim == (SlideAnimTypes.SLIDE.value),
                        SlideAnimationSlideSelected(settingsManager, slideAnimExpanded)
                )
                // If the stored value matches none of the three enum values, no row is shown as
                // selected.
                SelectableSettingsButton(
                    R.string.fade_in_out,
                    appPreferences.slideAnim == (SlideAnimTypes.FADE.value),
                        SlideAnimationFadeSelected(settingsManager, slideAnimExpanded)
                )
                SelectableSettingsButton(
                    R.string.zoom_in_out,
                    appPreferences.slideAnim == (SlideAnimTypes.ZOOM.value),
                        SlideAnimationZoomSelected(settingsManager, slideAnimExpanded)
                )
            }
        }
    )
}

@Composable
fun SlideContentUI(
    settingsManager: SettingsManager,
    appPreferences: AppPreferences
) {
    // This flag is separate from the animation menu's, so the two menus open and close
    // independently.
    val slideContentExpanded = remember { mutableStateOf(false) }
    ExpandableMenu(R.string.slide_content, 30.dp, slideContentExpanded.value,
        { slideContentExpanded.value = !slideContentExpanded.value },
        {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp)) {

                // Each option stores its content scaling and closes the menu
                SelectableSettingsButton(
                    R.string.slide_content_fit,
                    appPreferences.slideContent == (SlideContentTypes.FIT.value),
                    SlideContentFitSelected(settingsManager, slideContentExpanded)
                )
                SelectableSettingsButton(
                    R.string.slide_content_fill,
                    appPreferences.slideContent == (SlideContentTypes.FILL.value),
                    SlideContentFillSelected(settingsManager, slideContentExpanded)
                )
            }
        }
    )
}
