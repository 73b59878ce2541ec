/*
 * Toggle callback that passes the new visibility value straight to
 * SettingsManager.updateCloudIconVisibility, with no local state or checks.
 */
package com.evridor.apps.digitalsignage

import com.evridor.apps.digitalsignage.data.SettingsManager

internal class CloudIconToggleHandler(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        settingsManager.updateCloudIconVisibility(visible)
    }
}
