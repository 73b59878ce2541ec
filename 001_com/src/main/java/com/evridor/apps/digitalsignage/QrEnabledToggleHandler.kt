/*
 * Toggle callback that forwards the switch value to SettingsManager.updatePlaylistAssignQrEnabled;
 * it keeps no state and makes no checks.
 */
package com.evridor.apps.digitalsignage

import com.evridor.apps.digitalsignage.data.SettingsManager

internal class QrEnabledToggleHandler(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settingsManager.updatePlaylistAssignQrEnabled(enabled)
    }
}
