/*
 * Renders the Cancel and OK buttons of the crash-reporting consent dialog as a Compose row that
 * shares the dialog's visibility flag with its caller. Cancel only hides the dialog. OK turns
 * crash reporting on in SettingsManager, then restarts through MainActivity and ends the process.
 */
package com.evridor.apps.digitalsignage

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.data.SettingsManager

class CrashlyticsButtonsRow(
    private val showCrashlyticsDialog: MutableState<Boolean>,
    private val settingsManager: SettingsManager,
    private val activity: ComponentActivity
) {
        @Composable
        operator fun invoke() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // Cancel leaves the stored setting alone and only clears the shared flag, so the caller
        // stops showing the dialog.
        FocusableButton(stringResource(R.string.cancel), 120.dp) {
            showCrashlyticsDialog.value = false
        }
        FocusableButton(stringResource(R.string.ok), 120.dp) {
            // The setting is written before the restart steps because nothing after exit(0) runs.
            settingsManager.updateCrashlyticsEnabled(true)
            SettingsManager.clearInstance()
            // Relaunch the main activity and end the current process
            val intent = Intent(activity, MainActivity::class.java)
            // NEW_TASK lets MainActivity start in its own task while this activity finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            activity.finish()
            // Ends the process with status 0, so this click handler never returns to Compose.
            Runtime.getRuntime().exit(0)
        }
    }
}
}
