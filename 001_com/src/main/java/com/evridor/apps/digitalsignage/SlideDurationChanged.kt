/*
 * Takes edited duration text, saves it as a Long setting when non-empty, and mirrors accepted text
 * back into the shared string state.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState
import com.evridor.apps.digitalsignage.data.SettingsManager

internal class SlideDurationChanged(private val settingsManager: SettingsManager, private val durationInSecs: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        try {
            if (it.isNotEmpty()) {
                val newDuration = it.toLong()
                settingsManager.updateSlideDuration(newDuration)
            }
            // Reached only when parsing succeeded or the text was empty: "12" is saved and shown,
            // "" is shown but not saved, and "12a" throws first, so the field keeps its old text.
            durationInSecs.value = it
        } catch (_: NumberFormatException) {
            // IGNORE
        }
    }
}
