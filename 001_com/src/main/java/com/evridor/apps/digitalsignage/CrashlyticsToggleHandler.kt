/*
 * Handles the crash-reporting switch. Turning it on only sets a shared flag to show a confirmation
 * dialog, and nothing is saved here. Turning it off saves false, calls
 * SettingsManager.clearInstance, launches MainActivity in a new task and ends the current process.
 */
package com.evridor.apps.digitalsignage

import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

import com.evridor.apps.digitalsignage.data.SettingsManager

internal class CrashlyticsToggleHandler(
    private val settingsManager: SettingsManager,
    private val activity: ComponentActivity,
    private val showCrashlyticsDialog: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            showCrashlyticsDialog.value = true
        } else {
            settingsManager.updateCrashlyticsEnabled(enabled)
            SettingsManager.clearInstance()
            val intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            activity.finish()
            // Ends the process after finish, so the relaunched MainActivity starts in a new
            // process that reads the saved setting.
            Runtime.getRuntime().exit(0)
        }
    }
}
