/*
 * Callable action for the LOW cache-clear choice: it sets the shared expanded state to false, then
 * saves CacheClearInterval.LOW through SettingsManager.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.MutableState

import com.evridor.apps.digitalsignage.data.SettingsManager

internal class CacheClearLowAction(
    private val settingsManager: SettingsManager,
    private val cacheClearExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        cacheClearExpanded.value = false
        settingsManager.updateCacheClearInterval(CacheClearInterval.LOW)
    }
}
